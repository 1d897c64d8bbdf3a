/*
 * Passes DownloadManager completion broadcasts on only when their download ID matches
 * AppInstaller.downloadId. The handling is posted to the main looper, so
 * AppInstaller.handleDownloadComplete runs on the main thread.
 */
package com.valbedex.appstore.util

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

class DownloadCompleteReceiver(
    private val appContext: Context,
    private val downloadManager: DownloadManager
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1L is the fallback when the extra is missing, the same value the progress runnables
        // treat as "no download tracked".
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (downloadId == AppInstaller.downloadId) {
            Log.d("AppInstaller", "BroadcastReceiver: Download complete for ID: $downloadId")
            Handler(Looper.getMainLooper()).post {
                AppInstaller.handleDownloadComplete(appContext, downloadManager)
            }
        }
    }
}
