/*
 * Sends a complaint about the activity's current app, built from its package name and name plus
 * the given text, user id and device id. The result is reported by toast. submit shows toasts
 * directly, so the calling coroutine needs a main-thread context.
 */
package com.valbedex.appstore

import android.widget.Toast
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.api.AppComplaintRequest
import com.valbedex.appstore.util.NetworkUtils

internal class SubmitComplaintAction(
    private val activity: AppDetailsActivity,
    private val complaintText: String,
    private val userId: Int,
    private val deviceId: String
) {
    suspend fun submit() {
        try {
            val response = ApiClient.service.createAppComplaint(
                request = AppComplaintRequest(
                    user_id = userId,
                    device_id = deviceId,
                    package_name = activity.app.package_name,
                    app_name = activity.app.name,
                    comment = complaintText
                )
            )
            // Success needs both an HTTP success code and a body flag of true. A successful code
            // with a missing body or a false flag falls through to the error toast.
            if (response.isSuccessful && response.body()?.success == true) {
                Toast.makeText(activity, activity.getString(R.string.complaint_success), Toast.LENGTH_SHORT).show()
            } else {
                // The server's error text is preferred; otherwise the generic error string is
                // formatted with an empty argument.
                Toast.makeText(activity, response.body()?.error ?: activity.getString(R.string.toast_generic_error, ""), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            NetworkUtils.handleNetworkError(activity, e)
        }
    }
}
