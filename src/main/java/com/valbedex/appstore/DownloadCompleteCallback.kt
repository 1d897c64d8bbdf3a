/*
 * Handles a finished download: it stores the file URI on the activity and clears the downloading
 * flag, then, on the main thread, hides the progress area and restores the install button. It then
 * tries to launch the installer for that file. Two seconds after a successful launch, it asks the
 * activity to confirm the install and refresh the button. If the launch fails, it only shows a
 * download-complete toast.
 */
package com.valbedex.appstore

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.valbedex.appstore.util.AppInstaller
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DownloadCompleteCallback(private val activity: AppDetailsActivity) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        Log.d("AppDetailsActivity", "Download complete callback received, URI: $uri")
        // The URI and the cleared flag are stored before posting, so they are set even if the
        // posted UI update later fails.
        activity.downloadedFileUri = uri
        activity.isDownloading = false
        // All view changes run in a runnable posted to the main looper, so invoke may be called
        // from a background thread.
        Handler(Looper.getMainLooper()).post {
            try {
                Log.d("AppDetailsActivity", "Updating UI on main thread via Handler")
                val btnInstall = activity.findViewById<MaterialButton>(R.id.btn_install)
                activity.downloadProgressContainer?.visibility = View.GONE
                activity.applyGradientToButton(btnInstall)
                btnInstall.text = activity.getString(R.string.btn_install)
                btnInstall.isEnabled = true
                Log.d("AppDetailsActivity", "UI updated, button text: ${btnInstall.text}, enabled: ${btnInstall.isEnabled}")
                // Автоматически запускаем установку
                Log.d("AppDetailsActivity", "Attempting auto-install with URI: $uri")
                try {
                    AppInstaller.installApk(activity, uri)
                    Log.d("AppDetailsActivity", "Install intent started successfully")
                    // Проверяем подтверждение установки через 2 секунды
                    activity.lifecycleScope.launch {
                        // The delayed check runs in the activity's lifecycle scope, so it is
                        // cancelled if the activity is destroyed within those two seconds.
                        delay(2000)
                        activity.checkAndConfirmInstall()
                        activity.updateInstallButton()
                    }
                } catch (e: Exception) {
                    Log.w("AppDetailsActivity", "Auto-install failed: ${e.message}", e)
                    // Если не удалось, показываем сообщение о завершении загрузки
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.download_complete_message),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // Any exception from the UI update, including one from the toast fallback, is
                // logged here and not rethrown.
                Log.e("AppDetailsActivity", "Error updating UI", e)
            }
        }
    }
}
