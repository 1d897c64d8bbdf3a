/*
 * Lets the signed-in user change their password. A button click runs changePassword, which reads
 * the session user and device id, checks the three inputs in order and stops at the first failure
 * with a toast. Valid input is sent as a full profile update carrying the user's stored username,
 * email and birth date along with the current and new password, inside a coroutine tied to the
 * view's lifecycle. Success clears the inputs, and failure keeps them for another try.
 */
package com.valbedex.appstore.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valbedex.appstore.R
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.model.UpdateUserRequest
import com.valbedex.appstore.util.DeviceIdHelper
import com.valbedex.appstore.util.NetworkUtils
import com.valbedex.appstore.util.UserSession
import kotlinx.coroutines.launch

class PasswordTabFragment : Fragment() {
    /**
     * These are assigned only in onViewCreated, so reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentPasswordInput: EditText
    lateinit var newPasswordInput: EditText
    lateinit var confirmPasswordInput: EditText
    private lateinit var changePasswordButton: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_password_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        currentPasswordInput = view.findViewById(R.id.password_current_input)
        newPasswordInput = view.findViewById(R.id.password_new_input)
        confirmPasswordInput = view.findViewById(R.id.password_confirm_input)
        changePasswordButton = view.findViewById(R.id.btn_change_password)

        changePasswordButton.setOnClickListener {
            changePassword()
        }
    }

    private fun changePassword() {
        // With no signed-in user the click does nothing and shows no message.
        val user = UserSession.getCurrentUser(requireContext()) ?: return
        val deviceId = DeviceIdHelper.getDeviceId(requireContext())

        // Values are taken as typed, with no trimming, so spaces count toward length and matching.
        val current = currentPasswordInput.text.toString()
        val new = newPasswordInput.text.toString()
        val confirm = confirmPasswordInput.text.toString()

        // Checks run in this order and only the first failure is reported. For example, current
        // 'abc', new '12345' and confirm '1234' fails the length check (5 < 6) before the mismatch
        // check is reached.
        if (current.isEmpty()) {
            Toast.makeText(
                requireContext(),
                getString(R.string.toast_profile_password_required),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (new.isEmpty()) {
            Toast.makeText(
                requireContext(),
                getString(R.string.toast_fill_all_fields),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (new.length < 6) {
            Toast.makeText(
                requireContext(),
                getString(R.string.toast_profile_new_password_short),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // This is an exact, case-sensitive comparison of the new value with its confirmation.
        if (new != confirm) {
            Toast.makeText(
                requireContext(),
                getString(R.string.toast_passwords_do_not_match),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The update resends the stored profile fields unchanged, and a missing birth date
                // is sent as an empty string.
                val response = ApiClient.service.updateUser(
                    request = UpdateUserRequest(
                        user_id = user.id,
                        device_id = deviceId,
                        username = user.username,
                        email = user.email,
                        birth_date = user.birth_date ?: "",
                        current_password = current,
                        new_password = new
                    )
                )
                if (response.isSuccessful && response.body()?.success == true) {
                    currentPasswordInput.setText("")
                    newPasswordInput.setText("")
                    confirmPasswordInput.setText("")
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.toast_profile_updated),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // The server's error text is preferred, with the generic message used when the
                    // body or its error is null.
                    Toast.makeText(
                        requireContext(),
                        response.body()?.error ?: getString(R.string.toast_profile_update_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation, such as when the view is destroyed, is rethrown so it ends the
                // coroutine instead of being reported as an error.
                throw e
            } catch (e: Exception) {
                // Every other exception is passed to the shared network error handler.
                NetworkUtils.handleNetworkError(requireContext(), e)
            }
        }
    }
}
