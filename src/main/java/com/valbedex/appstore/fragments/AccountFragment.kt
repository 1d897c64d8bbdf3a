/*
 * Shows the signed-in user's profile and an updates summary, and sends taps on its rows to the
 * updates, installed-apps, settings, account or sign-in screens. The profile comes from
 * UserSession. updateUI draws it, and refreshUserProfile fetches a newer copy from the server,
 * saves it back into UserSession and draws again. checkUpdatesStatus asks the server for this
 * device's update list, compares each entry with the installed version, and writes a count or an
 * error into the updates row. Both network calls run in the view's lifecycle scope, and all three
 * routines run again on every resume so the screen picks up changes made in other screens.
 */
package com.valbedex.appstore.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.valbedex.appstore.AccountActivity
import com.valbedex.appstore.AuthActivity
import com.valbedex.appstore.InstalledAppsActivity
import com.valbedex.appstore.NoInternetActivity
import com.valbedex.appstore.R
import com.valbedex.appstore.SettingsActivity
import com.valbedex.appstore.UpdatesActivity
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.util.DeviceIdHelper
import com.valbedex.appstore.util.NetworkUtils
import com.valbedex.appstore.util.PackageHelper
import com.valbedex.appstore.util.UserSession
import kotlinx.coroutines.launch

class AccountFragment : Fragment() {
    
    /**
     * These views are bound in onViewCreated, and updateUI and checkUpdatesStatus write to them,
     * so neither may run before that binding.
     */
    private lateinit var usernameText: TextView
    private lateinit var emailText: TextView
    private lateinit var avatarText: TextView
    private lateinit var actionButton: MaterialButton
    private lateinit var updatesItem: LinearLayout
    private lateinit var updatesText: TextView
    private lateinit var updatesSubtext: TextView
    private lateinit var appsManagementItem: LinearLayout
    private lateinit var settingsItem: LinearLayout
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        usernameText = view.findViewById(R.id.username_text)
        emailText = view.findViewById(R.id.email_text)
        avatarText = view.findViewById(R.id.avatar_text)
        actionButton = view.findViewById(R.id.action_button)
        updatesItem = view.findViewById(R.id.updates_item)
        updatesText = view.findViewById(R.id.updates_text)
        updatesSubtext = view.findViewById(R.id.updates_subtext)
        appsManagementItem = view.findViewById(R.id.apps_management_item)
        settingsItem = view.findViewById(R.id.settings_item)
        
        // Draws the cached session data at once, before any network reply arrives.
        updateUI()
        
        // Настройка обработчика для Updates
        updatesItem.setOnClickListener {
            // Connectivity is checked when the row is tapped, so a tap while offline opens the
            // no-internet screen instead of the updates list.
            if (NetworkUtils.isInternetAvailable(requireContext())) {
                UpdatesActivity.start(requireContext())
            } else {
                NoInternetActivity.start(requireContext(), false)
            }
        }
        
        // Настройка для остальных кнопок
        appsManagementItem.setOnClickListener {
            InstalledAppsActivity.start(requireContext())
        }

        settingsItem.setOnClickListener {
            SettingsActivity.start(requireContext())
        }
        
        checkUpdatesStatus()
    }
    
    override fun onResume() {
        super.onResume()
        // Re-reading the session here means a sign-in or sign-out finished in AuthActivity or
        // AccountActivity appears when this screen comes back.
        if (isAdded) {
            updateUI()
            checkUpdatesStatus()
            refreshUserProfile()
        }
    }

    /**
     * Nothing is requested when no user is signed in. Every failure is ignored, which leaves the
     * cached profile on screen. A refreshed user replaces the stored session copy, so later reads
     * of UserSession elsewhere get it too.
     */
    private fun refreshUserProfile() {
        val user = UserSession.getCurrentUser(requireContext()) ?: return
        val deviceId = DeviceIdHelper.getDeviceId(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.service.getUserProfile(userId = user.id, deviceId = deviceId)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true) {
                            val updatedUser = body.user
                            if (updatedUser != null) {
                                UserSession.saveUser(requireContext(), updatedUser)
                                updateUI()
                            }
                        }
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }
    
    /**
     * Both branches set the action button's click listener again, so its target always matches the
     * sign-in state just drawn.
     */
    private fun updateUI() {
        // Проверяем, что фрагмент еще не уничтожен
        if (!isAdded) return
        
        val user = UserSession.getCurrentUser(requireContext())
        if (user != null) {
            usernameText.text = user.username
            emailText.text = user.email
            // take(2) keeps up to two characters: "alice" gives "AL", a one-letter name gives one
            // letter, and an empty name leaves the avatar blank.
            val initials = user.username.take(2).uppercase()
            avatarText.text = initials
            actionButton.text = getString(R.string.menu_profile, user.username)
            actionButton.setOnClickListener {
                startActivity(Intent(requireContext(), AccountActivity::class.java))
            }
        } else {
            usernameText.text = getString(R.string.menu_sign_in)
            emailText.text = ""
            avatarText.text = "?"
            actionButton.text = getString(R.string.menu_sign_in)
            actionButton.setOnClickListener {
                startActivity(Intent(requireContext(), AuthActivity::class.java))
            }
        }
    }
    
    private fun checkUpdatesStatus() {
        if (!isAdded) return
        // The check runs only for signed-in users. Signed out, the updates row keeps whatever text
        // it already has.
        if (UserSession.getCurrentUser(requireContext()) == null) return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                if (!NetworkUtils.isInternetAvailable(requireContext())) {
                    updatesText.text = getString(R.string.toast_updates_error, "No internet")
                    updatesSubtext.text = ""
                    return@launch
                }
                val deviceId = DeviceIdHelper.getDeviceId(requireContext())
                val response = ApiClient.service.checkUpdates(deviceId = deviceId)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true) {
                        val pendingUpdates = mutableListOf<Map<String, Any>>()

                        // Without updates the loop is skipped and the screen reports no updates.
                        body.updates?.forEach { update ->
                            val packageName = update["package_name"] as? String ?: return@forEach
                            // Each update is an untyped map, so the version code is accepted as
                            // Double, Int or numeric String. For example, 42.0 and "42" both
                            // become 42, while any other type or an unparseable string becomes 0.
                            val serverVersionCode = when (val code = update["current_version_code"]) {
                                is Double -> code.toInt()
                                is Int -> code
                                is String -> code.toIntOrNull() ?: 0
                                else -> 0
                            }
                            val installedVersionCode = PackageHelper.getInstalledVersionCode(requireContext(), packageName)
                            // An update counts only when the installed code is zero or more and
                            // lower than the server's. Installed 3 against server 5 counts, 5
                            // against 5 does not, and a negative installed code is skipped. A
                            // server code of 0 is never counted.
                            if (installedVersionCode < serverVersionCode && installedVersionCode >= 0) {
                                pendingUpdates.add(update)
                            }
                        }

                        if (pendingUpdates.isEmpty()) {
                            updatesText.text = getString(R.string.toast_updates_none)
                            updatesSubtext.text = getString(R.string.updates_checked_just_now)
                        } else {
                            // The row shows how many listed packages are behind, and the subtext
                            // says the check just happened.
                            updatesText.text = getString(R.string.toast_updates_available, pendingUpdates.size)
                            updatesSubtext.text = getString(R.string.updates_checked_just_now)
                        }
                    } else {
                        // A reply that arrives but has a missing body or success not true is shown
                        // as a server error.
                        updatesText.text = getString(R.string.toast_updates_error, "Server error")
                        updatesSubtext.text = ""
                    }
                } else {
                    updatesText.text = getString(R.string.toast_updates_error, "Server error")
                    updatesSubtext.text = ""
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so that leaving the screen stops the coroutine instead
                // of falling into the general handler below and writing an error into the row.
                throw e
            } catch (e: Exception) {
                // Network failures get the no-internet message. Any other exception shows its own
                // message, or "Unknown error" if it has none.
                if (NetworkUtils.isNetworkError(e)) {
                    updatesText.text = getString(R.string.toast_no_internet)
                } else {
                    updatesText.text = getString(R.string.toast_updates_error, e.message ?: "Unknown error")
                }
                updatesSubtext.text = ""
            }
        }
    }
}
