/*
 * Turns one DownloadManager row into a 0–100 value for AppInstaller.onProgressUpdate, always
 * delivered by a post to AppInstaller.progressHandler. Each run reads the row once and, unless the
 * download succeeded or failed or the ID was reset to -1, posts the same instance again, so
 * lastProgress and lastUpdateMillis persist across polls. On success it posts 100 and then, after
 * 500 ms, AppInstaller.handleDownloadComplete, the same call DownloadCompleteReceiver makes. If
 * progressHandler is null nothing is posted and the loop ends.
 */
package com.valbedex.appstore.util

import android.app.DownloadManager
import android.content.Context
import android.util.Log
import kotlin.math.roundToInt

/**
 * Polls DownloadManager for AppInstaller.downloadId and reschedules itself through
 * AppInstaller.progressHandler until the download succeeds, fails or is cancelled.
 */
class DownloadProgressRunnable(
    private val downloadManager: DownloadManager,
    private val appContext: Context
) : Runnable {
    /**
     * Set at construction, so the first 300 ms throttle window is counted from when the runnable
     * was created.
     */
    private var lastUpdateMillis = System.currentTimeMillis()
    /**
     * Starting at 0 means a first reading of 0% is only posted once 300 ms have passed since
     * construction.
     */
    private var lastProgress = 0
    
    override fun run() {
        // Returning without rescheduling is what ends the polling loop.
        if (AppInstaller.downloadId == -1L) {
            Log.d("AppInstaller", "Download cancelled, stopping progress check")
            return
        }
        
        val query = DownloadManager.Query().setFilterById(AppInstaller.downloadId)
        val cursor = downloadManager.query(query)
        
        // use closes the cursor on every path, including the returns inside the when.
        cursor.use { c ->
            if (c.moveToFirst()) {
                val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        Log.d("AppInstaller", "Download completed in progress check, processing completion")
                        // The 100 update is queued before the delayed completion call, so
                        // listeners see full progress first.
                        AppInstaller.progressHandler?.post {
                            AppInstaller.onProgressUpdate?.invoke(100)
                        }
                        AppInstaller.progressHandler?.postDelayed({
                            AppInstaller.handleDownloadComplete(appContext, downloadManager)
                        }, 500)
                        return
                    }
                    DownloadManager.STATUS_FAILED -> {
                        // Only logs; nothing is posted and the loop is not rescheduled.
                        val reason = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        Log.e("AppInstaller", "Download failed with reason: $reason")
                        return
                    }
                    DownloadManager.STATUS_RUNNING -> {
                        val bytesDownloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val totalSizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        
                        if (bytesDownloadedIndex >= 0 && totalSizeIndex >= 0) {
                            val bytesDownloaded = c.getLong(bytesDownloadedIndex)
                            val bytesTotal = c.getLong(totalSizeIndex)
                            
                            if (bytesTotal > 0) {
                                // Example: 3,500,000 of 7,000,000 bytes gives 50.0f, rounded to
                                // 50; coerceIn keeps the result within 0..100 if the byte counts
                                // overshoot.
                                val progress = (bytesDownloaded * 100.0f / bytesTotal).roundToInt().coerceIn(0, 100)
                                val now = System.currentTimeMillis()
                                // Throttle updates: only on change or at least every 300 ms
                                val shouldUpdate = (progress != lastProgress) || (now - lastUpdateMillis >= 300)
                                if (shouldUpdate) {
                                    // Both fields change together, so the 300 ms window restarts
                                    // after every posted update.
                                    lastProgress = progress
                                    lastUpdateMillis = now
                                    AppInstaller.progressHandler?.post {
                                        AppInstaller.onProgressUpdate?.invoke(progress)
                                    }
                                }
                                Log.d("AppInstaller", "Download progress: $progress% ($bytesDownloaded/$bytesTotal, ${String.format("%.2f", bytesDownloaded * 100.0f / bytesTotal)}%)")
                            } else {
                                // A total of 0 or less means the size is not known yet, so 0 is
                                // posted on every poll without throttling.
                                AppInstaller.progressHandler?.post {
                                    AppInstaller.onProgressUpdate?.invoke(0)
                                }
                            }
                        }
                        
                        // Polling continues every 200 ms while running, even when the size columns
                        // are missing.
                        AppInstaller.progressHandler?.postDelayed(this, 200)
                    }
                    else -> {
                        // Pending, paused or any other status keeps polling without posting
                        // progress.
                        AppInstaller.progressHandler?.postDelayed(this, 200)
                    }
                }
            } else {
                // No row matches the ID, so the next try waits a longer 500 ms.
                AppInstaller.progressHandler?.postDelayed(this, 500)
            }
        }
    }
}
