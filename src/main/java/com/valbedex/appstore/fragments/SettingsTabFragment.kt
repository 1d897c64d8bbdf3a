/*
 * Builds the account settings screen, which covers logout, account deletion, two-factor setup and
 * removal, Yandex linking and a support web page. Most actions follow one pattern: read the
 * current user from UserSession, send a request with the user id and a device id on the view
 * lifecycle scope, and on success write the changed user back to UserSession. update2faUI and
 * updateYandexUI only read UserSession, so they show new state only after a save. Enabling
 * two-factor takes two steps: start2faSetup keeps a server secret in pending2faSecret, and
 * confirmEnable2fa later sends that secret with the typed code.
 */
package com.valbedex.appstore.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.valbedex.appstore.MainActivity
import com.valbedex.appstore.R
import com.valbedex.appstore.WebViewActivity
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.api.YandexLinkTokenRequest
import com.valbedex.appstore.data.model.DeleteUserRequest
import com.valbedex.appstore.data.model.TwoFactorDisableRequest
import com.valbedex.appstore.data.model.TwoFactorEnableRequest
import com.valbedex.appstore.util.DeviceIdHelper
import com.valbedex.appstore.util.NetworkUtils
import com.valbedex.appstore.util.UserSession
import com.valbedex.appstore.util.YandexAuthHelper

import kotlinx.coroutines.launch

class SettingsTabFragment : Fragment() {

    /**
     * All lateinit view fields are bound in onViewCreated; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var logoutButton: Button
    private lateinit var deletePasswordInput: EditText
    private lateinit var deleteButton: Button

    // 2FA
    private lateinit var tv2faStatus: TextView
    private lateinit var tv2faSetupInstructions: TextView
    private lateinit var btnToggle2fa: Button
    private lateinit var layout2faSetup: android.view.View
    private lateinit var iv2faQr: ImageView
    private lateinit var tv2faSecret: TextView
    private lateinit var et2faConfirmCode: EditText
    private lateinit var btnConfirm2fa: Button
    /**
     * Holds the secret from generate2faSecret until confirmEnable2fa sends it. It is null until
     * setup starts, and confirmEnable2fa does nothing while it is null. It is not written to
     * savedInstanceState, so after the fragment is recreated the user must start setup again.
     */
    private var pending2faSecret: String? = null

    // Яндекс
    private lateinit var layoutYandexLinked: android.view.View
    private lateinit var tvYandexStatus: TextView
    private lateinit var tvYandexUnlinkLink: TextView
    private lateinit var btnLinkYandex: Button
    private lateinit var btnSupport: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_settings_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logoutButton = view.findViewById(R.id.btn_logout)
        deletePasswordInput = view.findViewById(R.id.delete_password_input)
        deleteButton = view.findViewById(R.id.btn_delete_account)

        tv2faStatus = view.findViewById(R.id.tv_2fa_status)
        tv2faSetupInstructions = view.findViewById(R.id.tv_2fa_setup_instructions)
        btnToggle2fa = view.findViewById(R.id.btn_toggle_2fa)
        layout2faSetup = view.findViewById(R.id.layout_2fa_setup)
        iv2faQr = view.findViewById(R.id.iv_2fa_qr)
        tv2faSecret = view.findViewById(R.id.tv_2fa_secret)
        et2faConfirmCode = view.findViewById(R.id.et_2fa_confirm_code)
        btnConfirm2fa = view.findViewById(R.id.btn_confirm_2fa)

        layoutYandexLinked = view.findViewById(R.id.layout_yandex_linked)
        tvYandexStatus = view.findViewById(R.id.tv_yandex_status)
        tvYandexUnlinkLink = view.findViewById(R.id.tv_yandex_unlink_link)
        btnLinkYandex = view.findViewById(R.id.btn_link_yandex)
        btnSupport = view.findViewById(R.id.btn_support)

        // Asks createSupportWebToken for a per-user page URL. Every non-cancelled path falls back
        // to the fixed support page: no session, an unsuccessful reply, a null url, or a thrown
        // exception. So a click always opens the support screen unless the coroutine is cancelled.
        btnSupport.setOnClickListener {
            val user = UserSession.getCurrentUser(requireContext())
            if (user != null) {
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val deviceId = DeviceIdHelper.getDeviceId(requireContext())
                        val response = com.valbedex.appstore.data.api.ApiClient.service.createSupportWebToken(
                            request = com.valbedex.appstore.data.api.SupportWebTokenRequest(user.id, deviceId)
                        )
                        if (response.isSuccessful && response.body()?.success == true) {
                            val url = response.body()?.url ?: "https://store.example/support.php"
                            WebViewActivity.start(requireContext(), url, getString(R.string.support_title))
                        } else {
                            WebViewActivity.start(requireContext(), "https://store.example/support.php", getString(R.string.support_title))
                        }
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        // Rethrown so that leaving the view cancels the coroutine instead of
                        // falling into the generic handler and starting an activity.
                        throw e
                    } catch (e: Exception) {
                        WebViewActivity.start(requireContext(), "https://store.example/support.php", getString(R.string.support_title))
                    }
                }
            } else {
                WebViewActivity.start(requireContext(), "https://store.example/support.php", getString(R.string.support_title))
            }
        }

        // Unlinking happens on the account web page in a Custom Tab; the app sends no unlink
        // request itself.
        tvYandexUnlinkLink.setOnClickListener {
            val intent = CustomTabsIntent.Builder().build()
            intent.launchUrl(requireContext(), Uri.parse("https://store.example/account.php"))
        }

        btnLinkYandex.setOnClickListener {
            // With no stored user the click is ignored. The device id is read before launch, while
            // requireContext is known to be valid.
            val user = UserSession.getCurrentUser(requireContext()) ?: return@setOnClickListener
            val deviceId = DeviceIdHelper.getDeviceId(requireContext())
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val response = ApiClient.service.createYandexLinkToken(
                        request = YandexLinkTokenRequest(user.id, deviceId)
                    )
                    if (response.isSuccessful && response.body()?.success == true) {
                        // A successful reply with a null link_token does nothing at all, not even
                        // a toast.
                        response.body()?.link_token?.let { token ->
                            YandexAuthHelper.openYandexLink(requireContext(), token)
                        }
                    } else {
                        Toast.makeText(requireContext(), response.body()?.error ?: "Error", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    NetworkUtils.handleNetworkError(requireContext(), e)
                }
            }
        }

        logoutButton.setOnClickListener {
            // Clears the session before finishing the host activity. Which screen appears next
            // depends on the activity stack below it.
            UserSession.logout(requireContext())
            Toast.makeText(requireContext(), getString(R.string.toast_profile_logout), Toast.LENGTH_SHORT).show()
            activity?.finish()
        }

        deleteButton.setOnClickListener {
            val user = UserSession.getCurrentUser(requireContext()) ?: return@setOnClickListener
            // The comparison with true makes a null yandex_linked count as not linked. Linked
            // users choose between Yandex and password confirmation; all others go straight to the
            // password path.
            if (user.yandex_linked == true) {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.dialog_delete_account_title)
                    .setMessage(getString(R.string.delete_choose_confirm_method))
                    .setPositiveButton(R.string.delete_confirm_via_yandex) { _, _ -> openDeleteConfirmViaYandex() }
                    .setNegativeButton(R.string.delete_confirm_via_password) { _, _ -> confirmDelete() }
                    .setNeutralButton(R.string.dialog_cancel, null)
                    .show()
            } else {
                confirmDelete()
            }
        }

        btnToggle2fa.setOnClickListener {
            val user = UserSession.getCurrentUser(requireContext()) ?: return@setOnClickListener
            // Which action runs depends on the stored flag, not on the button label. Enabled leads
            // to the password dialog to disable; otherwise a new secret is fetched.
            if (user.two_factor_enabled) {
                showDisable2faDialog()
            } else {
                start2faSetup()
            }
        }

        btnConfirm2fa.setOnClickListener {
            confirmEnable2fa()
        }

        // Draws from the cached session first; onResume then refreshes from the server and draws
        // again.
        setupSecureKeyLink()
        update2faUI()
        updateYandexUI()
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the screen returns to the foreground, for example after a Custom Tab
        // used for linking or delete confirmation closes. This lets server-side changes show up.
        refreshUserAndUpdateUI()
    }

    /**
     * Saves the fetched profile only when the reply succeeds and contains a user; errors are
     * swallowed and the cached user stays. Both UI updates run after the try in every case, so the
     * screen is redrawn from whatever UserSession now holds. With no stored user, nothing is
     * fetched or redrawn.
     */
    private fun refreshUserAndUpdateUI() {
        val user = UserSession.getCurrentUser(requireContext()) ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val deviceId = DeviceIdHelper.getDeviceId(requireContext())
                val response = ApiClient.service.getUserProfile(userId = user.id, deviceId = deviceId)
                if (response.isSuccessful && response.body()?.success == true) {
                    response.body()?.user?.let { updatedUser ->
                        UserSession.saveUser(requireContext(), updatedUser)
                    }
                }
            } catch (e: Exception) {
                // Игнорируем ошибку, используем старые данные
            }
            update2faUI()
            updateYandexUI()
        }
    }

    private fun updateYandexUI() {
        val user = UserSession.getCurrentUser(requireContext()) ?: return
        // If yandex_linked is true, the linked panel shows and the link button is hidden; null or
        // false gives the reverse. The two views therefore always have opposite visibility.
        val isLinked = user.yandex_linked == true
        if (isLinked) {
            layoutYandexLinked.visibility = View.VISIBLE
            btnLinkYandex.visibility = View.GONE
        } else {
            layoutYandexLinked.visibility = View.GONE
            btnLinkYandex.visibility = View.VISIBLE
        }
    }

    /**
     * Turns the app-name part of the instruction text into a tap target that opens its store page.
     * indexOf finds the first occurrence: for the text "Scan with X" and the name "X", startIndex
     * is 10 and the span covers 10 to 11, end exclusive. If a translation does not contain the
     * name, no span is set and the layout text stays unchanged.
     */
    private fun setupSecureKeyLink() {
        val instructionText = getString(R.string.profile_2fa_setup_scan_qr)
        val spannable = android.text.SpannableString(instructionText)
        val linkText = getString(R.string.auth_2fa_app_name)
        val startIndex = instructionText.indexOf(linkText)
        if (startIndex != -1) {
            spannable.setSpan(object : android.text.style.ClickableSpan() {
                override fun onClick(widget: android.view.View) {
                    val browserIntent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://store.example/app/com.vlines.vlpasswords"))
                    startActivity(browserIntent)
                }
            }, startIndex, startIndex + linkText.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tv2faSetupInstructions.text = spannable
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
            tv2faSetupInstructions.movementMethod = android.text.method.LinkMovementMethod.getInstance()
        }
    }

    /**
     * Only the enabled branch hides the setup panel. The disabled branch leaves the panel as it
     * is, so an in-progress setup stays visible when onResume redraws.
     */
    private fun update2faUI() {
        val user = UserSession.getCurrentUser(requireContext()) ?: return
        if (user.two_factor_enabled) {
            tv2faStatus.text = getString(R.string.profile_2fa_enabled)
            tv2faStatus.setTextColor(requireContext().getColor(android.R.color.holo_green_dark))
            btnToggle2fa.text = getString(R.string.profile_2fa_disable_button)
            layout2faSetup.visibility = View.GONE
        } else {
            tv2faStatus.text = getString(R.string.profile_2fa_disabled)
            tv2faStatus.setTextColor(requireContext().getColor(android.R.color.darker_gray))
            btnToggle2fa.text = getString(R.string.profile_2fa_enable_button)
        }
    }

    /**
     * On success, stores the secret as pending, shows it as text, reveals the setup panel and
     * loads a QR image. The image comes from an external QR service and is built from qr_url at
     * 400x400. Failures show the server error or a generic toast, and the panel stays as it was.
     */
    private fun start2faSetup() {
        val user = UserSession.getCurrentUser(requireContext()) ?: return
        val deviceId = DeviceIdHelper.getDeviceId(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.service.generate2faSecret(userId = user.id, deviceId = deviceId)
                if (response.isSuccessful && response.body()?.success == true) {
                    // The non-null assertion holds because the success check on the line above
                    // already needed a non-null body.
                    val data = response.body()!!
                    pending2faSecret = data.secret
                    tv2faSecret.text = data.secret
                    layout2faSetup.visibility = View.VISIBLE
                    val qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=400x400&data=${data.qr_url}"
                    // Glide is bound to this fragment, so the image load stops with the fragment's
                    // lifecycle.
                    Glide.with(this@SettingsTabFragment).load(qrUrl).into(iv2faQr)
                } else {
                    Toast.makeText(requireContext(), response.body()?.error ?: "Error", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                NetworkUtils.handleNetworkError(requireContext(), e)
            }
        }
    }

    /**
     * Checks run in order: a missing session or missing pending secret returns silently, then the
     * code length is checked. After trim the code must be exactly 6 characters: " 123456 " passes,
     * "12345" shows the invalid toast. Only the length is checked, not whether the characters are
     * digits.
     */
    private fun confirmEnable2fa() {
        val user = UserSession.getCurrentUser(requireContext()) ?: return
        val deviceId = DeviceIdHelper.getDeviceId(requireContext())
        val code = et2faConfirmCode.text.toString().trim()
        val secret = pending2faSecret ?: return
        if (code.length != 6) {
            Toast.makeText(requireContext(), getString(R.string.toast_2fa_code_invalid), Toast.LENGTH_SHORT).show()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.service.enable2fa(
                    request = TwoFactorEnableRequest(user.id, deviceId, secret, code)
                )
                if (response.isSuccessful && response.body()?.success == true) {
                    // Saves a local copy with the flag set instead of fetching the profile again.
                    // update2faUI then takes the enabled branch, which hides the setup panel.
                    val updatedUser = user.copy(two_factor_enabled = true)
                    UserSession.saveUser(requireContext(), updatedUser)
                    Toast.makeText(requireContext(), getString(R.string.toast_2fa_enabled), Toast.LENGTH_SHORT).show()
                    update2faUI()
                } else {
                    Toast.makeText(requireContext(), response.body()?.error ?: "Error", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                NetworkUtils.handleNetworkError(requireContext(), e)
            }
        }
    }

    private fun showDisable2faDialog() {
        // Uses a separate password field built for this dialog, not the delete-account input. Its
        // text is read only when the positive button is pressed, and an empty value is passed on
        // unchanged.
        val passwordInput = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            hint = getString(R.string.profile_delete_account_password_hint)
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.profile_2fa_disable_button)
            .setMessage(R.string.password_for_2fa)
            .setView(passwordInput)
            .setPositiveButton(R.string.btn_open) { _, _ ->
                disable2fa(passwordInput.text.toString())
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /**
     * Sends the password the user typed. On success it stores a local copy with two-factor off and
     * redraws. On failure it shows the server error, or a generic text, and leaves the session
     * unchanged.
     */
    private fun disable2fa(password: String) {
        val user = UserSession.getCurrentUser(requireContext()) ?: return
        val deviceId = DeviceIdHelper.getDeviceId(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.service.disable2fa(
                    request = TwoFactorDisableRequest(user.id, deviceId, password)
                )
                if (response.isSuccessful && response.body()?.success == true) {
                    val updatedUser = user.copy(two_factor_enabled = false)
                    UserSession.saveUser(requireContext(), updatedUser)
                    Toast.makeText(requireContext(), getString(R.string.toast_2fa_disabled), Toast.LENGTH_SHORT).show()
                    update2faUI()
                } else {
                    Toast.makeText(requireContext(), response.body()?.error ?: "Error", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                NetworkUtils.handleNetworkError(requireContext(), e)
            }
        }
    }

    /**
     * Only opens a web page; the app sends no delete request here. The user id and device id go
     * into the query string, and the device id is Uri-encoded so that reserved characters do not
     * break the parameters.
     */
    private fun openDeleteConfirmViaYandex() {
        val user = UserSession.getCurrentUser(requireContext()) ?: return
        val deviceId = DeviceIdHelper.getDeviceId(requireContext())
        val confirmUrl = "https://store.example/auth_yandex_redirect.php?" +
                "mode=confirm_delete&from_app=1&user_id=${user.id}&device_id=${Uri.encode(deviceId)}"
        val intent = CustomTabsIntent.Builder().build()
        intent.launchUrl(requireContext(), Uri.parse(confirmUrl))
    }

    private fun confirmDelete() {
        // The password is read before the dialog opens. The request uses what was typed at click
        // time, even if the field changes while the dialog is showing. An empty field gives a
        // toast and no dialog.
        val password = deletePasswordInput.text.toString()
        if (password.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.toast_profile_password_required), Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_delete_account_title)
            .setMessage(R.string.dialog_delete_account_message)
            .setPositiveButton(R.string.dialog_delete) { _, _ -> deleteAccount(password) }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /**
     * Runs only after the second confirmation in confirmDelete. A successful reply clears the
     * session and restarts at MainActivity. Failure keeps the user logged in and shows the server
     * error, or the generic delete error.
     */
    private fun deleteAccount(password: String) {
        val user = UserSession.getCurrentUser(requireContext()) ?: return
        val deviceId = DeviceIdHelper.getDeviceId(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.service.deleteUser(
                    request = DeleteUserRequest(user.id, deviceId, password)
                )
                if (response.isSuccessful && response.body()?.success == true) {
                    UserSession.logout(requireContext())
                    Toast.makeText(requireContext(), getString(R.string.toast_profile_deleted), Toast.LENGTH_SHORT).show()
                    val loginIntent = Intent(requireContext(), MainActivity::class.java)
                    // NEW_TASK with CLEAR_TOP, followed by finishAffinity on the current activity,
                    // removes the logged-in screens. Back navigation then cannot return to them
                    // after the account is gone.
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(loginIntent)
                    activity?.finishAffinity()
                } else {
                    Toast.makeText(
                        requireContext(),
                        response.body()?.error ?: getString(R.string.toast_profile_delete_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                NetworkUtils.handleNetworkError(requireContext(), e)
            }
        }
    }
}
