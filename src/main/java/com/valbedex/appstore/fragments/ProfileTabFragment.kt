package com.valbedex.appstore.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valbedex.appstore.R
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.model.UpdateUserRequest
import com.valbedex.appstore.databinding.FragmentProfileTabBinding
import com.valbedex.appstore.util.DeviceIdHelper
import com.valbedex.appstore.util.NetworkUtils
import com.valbedex.appstore.util.UserSession
import kotlinx.coroutines.launch

/**
 * Username, email and birth date of the signed-in user; save sends them with update_user.
 */
class ProfileTabFragment : Fragment() {

    private var binding: FragmentProfileTabBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentProfileTabBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        UserSession.getCurrentUser(requireContext())?.let { user ->
            b.profileUsernameInput.setText(user.username)
            b.profileEmailInput.setText(user.email)
            b.profileBirthDateInput.setText(user.birth_date ?: "")
        }
        b.btnSaveProfile.setOnClickListener { saveProfile(b) }
    }

    private fun saveProfile(b: FragmentProfileTabBinding) {
        val user = UserSession.getCurrentUser(requireContext()) ?: return
        val username = b.profileUsernameInput.text.toString().trim()
        val email = b.profileEmailInput.text.toString().trim()
        val birthDate = b.profileBirthDateInput.text.toString().trim()
        if (username.isEmpty() || email.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.toast_fill_all_fields), Toast.LENGTH_SHORT).show()
            return
        }
        val deviceId = DeviceIdHelper.getDeviceId(requireContext())
        b.btnSaveProfile.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.service.updateUser(
                    request = UpdateUserRequest(user.id, deviceId, username, email, birthDate)
                )
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    body.user?.let { UserSession.saveUser(requireContext(), it) }
                    Toast.makeText(requireContext(), getString(R.string.toast_profile_updated), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), body?.error ?: getString(R.string.toast_profile_update_error), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                NetworkUtils.handleNetworkError(requireContext(), e)
            } finally {
                binding?.btnSaveProfile?.isEnabled = true
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
