/*
 * Polls the DownloadManager row for AppInstaller.downloadId and posts the rounded percentage to
 * AppInstaller.onProgressUpdate through AppInstaller.progressHandler, posting itself again each
 * time. It has no throttling and no completion step. It stops when the ID is -1 or the status is
 * successful or failed, and keeps polling for any other status.
 */
package com.valbedex.appstore.util

import android.app.DownloadManager
import kotlin.math.roundToInt

class ResumeProgressRunnable(
    private val downloadManager: DownloadManager
) : Runnable {
    override fun run() {
        if (AppInstaller.downloadId == -1L) return
        
        val query = DownloadManager.Query().setFilterById(AppInstaller.downloadId)
        val cursor = downloadManager.query(query)
        
        cursor.use { c ->
            if (c.moveToFirst()) {
                val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                if (status == DownloadManager.STATUS_RUNNING) {
                    val bytesDownloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val totalSizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    
                    if (bytesDownloadedIndex >= 0 && totalSizeIndex >= 0) {
                        val bytesDownloaded = c.getLong(bytesDownloadedIndex)
                        val bytesTotal = c.getLong(totalSizeIndex)
                        
                        if (bytesTotal > 0) {
                            // Every running poll posts progress even if unchanged: 512 of 1024
                            // bytes posts 50 on each 200 ms tick.
                            val progress = (bytesDownloaded * 100.0f / bytesTotal).roundToInt().coerceIn(0, 100)
                            AppInstaller.progressHandler?.post {
                                AppInstaller.onProgressUpdate?.invoke(progress)
                            }
                        }
                    }
                    AppInstaller.progressHandler?.postDelayed(this, 200)
                } else if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                    AppInstaller.progressHandler?.postDelayed(this, 200)
                }
            } else {
                // No matching row yet, so the next try waits 500 ms.
                AppInstaller.progressHandler?.postDelayed(this, 500)
            }
        }
    }
}
