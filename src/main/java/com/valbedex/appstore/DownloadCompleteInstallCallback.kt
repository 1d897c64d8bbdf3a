/*
 * Handles a finished download for a caller-supplied button. It records the file, hides the
 * progress area and launches the installer directly, with no main-thread posting, so it must be
 * invoked on the UI thread.
 */
package com.valbedex.appstore

import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.valbedex.appstore.util.AppInstaller
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DownloadCompleteInstallCallback(
    private val activity: AppDetailsActivity,
    private val installButton: MaterialButton
) : (Uri) -> Unit {

    override fun invoke(uri: Uri) {
        activity.downloadedFileUri = uri
        activity.isDownloading = false
        activity.downloadProgressContainer?.visibility = View.GONE

        try {
            AppInstaller.installApk(activity, uri)
            // After a successful launch, the button is left as it was, and only the install
            // confirmation runs after two seconds.
            activity.lifecycleScope.launch {
                delay(2000)
                activity.checkAndConfirmInstall()
            }
        } catch (e: Exception) {
            // The button is restored to its install state only when launching the installer
            // throws.
            activity.applyGradientToButton(installButton)
            installButton.text = activity.getString(R.string.btn_install)
            installButton.isEnabled = true
            Toast.makeText(
                activity,
                activity.getString(R.string.download_complete_message),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
