package com.valbedex.appstore.util

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File

/**
 * The download engine: one download at a time through DownloadManager. DownloadProgressRunnable
 * and ResumeProgressRunnable poll it on progressHandler, DownloadCompleteReceiver reports its end,
 * and handleDownloadComplete hands the file to the completion callback.
 */
object AppInstaller {
    /** -1L while nothing is being downloaded. */
    @Volatile
    var downloadId: Long = -1L
    var progressHandler: Handler? = null
    var onProgressUpdate: ((Int) -> Unit)? = null
    private var onDownloadComplete: ((Uri) -> Unit)? = null
    private var receiver: DownloadCompleteReceiver? = null

    fun downloadAndInstall(
        context: Context,
        fileUrl: String,
        packageName: String,
        onComplete: (Uri) -> Unit,
        onProgress: (Int) -> Unit
    ) {
        val appContext = context.applicationContext
        val downloadManager = downloadManager(appContext)
        stop(appContext)
        val fileName = "$packageName.apk"
        File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).delete()
        val request = DownloadManager.Request(Uri.parse(fileUrl))
            .setTitle(packageName)
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, fileName)
        onDownloadComplete = onComplete
        onProgressUpdate = onProgress
        downloadId = downloadManager.enqueue(request)

        val completeReceiver = DownloadCompleteReceiver(appContext, downloadManager)
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            appContext.registerReceiver(completeReceiver, filter)
        }
        receiver = completeReceiver
        progressHandler = Handler(Looper.getMainLooper()).apply {
            post(DownloadProgressRunnable(downloadManager, appContext))
        }
    }

    /**
     * Called by the receiver and by the polling loop; the first call for a download handles it.
     */
    fun handleDownloadComplete(context: Context, downloadManager: DownloadManager) {
        val id = downloadId
        if (id == -1L) return
        var fileUri: Uri? = null
        downloadManager.query(DownloadManager.Query().setFilterById(id)).use { c ->
            if (c.moveToFirst() &&
                c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
            ) {
                c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))?.let { fileUri = Uri.parse(it) }
            }
        }
        val callback = onDownloadComplete
        stop(context)
        fileUri?.let { callback?.invoke(it) }
    }

    /**
     * Starts the package installer for a downloaded file, shared through the FileProvider.
     */
    fun installApk(context: Context, uri: Uri) {
        val contentUri = if (uri.scheme == "content") uri else FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", File(requireNotNull(uri.path))
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun cancelDownload(context: Context) {
        val id = downloadId
        if (id != -1L) downloadManager(context).remove(id)
        stop(context)
    }

    /**
     * A screen that comes back while a download runs takes over its progress reports.
     */
    fun resumeProgressCheck(context: Context, onProgress: (Int) -> Unit) {
        if (downloadId == -1L) return
        onProgressUpdate = onProgress
        val handler = progressHandler ?: Handler(Looper.getMainLooper()).also { progressHandler = it }
        handler.removeCallbacksAndMessages(null)
        handler.post(ResumeProgressRunnable(downloadManager(context)))
    }

    private fun stop(context: Context) {
        downloadId = -1L
        progressHandler?.removeCallbacksAndMessages(null)
        progressHandler = null
        onProgressUpdate = null
        onDownloadComplete = null
        receiver?.let { r ->
            try {
                context.applicationContext.unregisterReceiver(r)
            } catch (_: IllegalArgumentException) {
            }
        }
        receiver = null
    }

    private fun downloadManager(context: Context) =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
}
