package com.valbedex.appstore.util

import android.content.Context
import android.widget.Toast
import com.valbedex.appstore.R
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.api.ConfirmInstallRequest
import com.valbedex.appstore.data.model.App
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Download, open and cancel for the list screens: the API's download gives the file URL,
 * AppInstaller fetches it, the installer is started and, once the package is on the device,
 * the install is confirmed to the server.
 */
object AppActionHelper {
    private var downloadingPackage: String? = null

    fun downloadApp(
        context: Context,
        app: App,
        lifecycleScope: CoroutineScope,
        onProgress: (Int) -> Unit = {},
        onComplete: () -> Unit = {},
        onStart: () -> Unit = {},
        onError: () -> Unit = {}
    ) {
        lifecycleScope.launch {
            try {
                onStart()
                val deviceId = DeviceIdHelper.getDeviceId(context)
                val response = ApiClient.service.downloadApp(packageName = app.package_name, deviceId = deviceId)
                val body = response.body()
                val fileUrl = body?.file_url
                // As on the app page: a refusal saying already_installed is still followed when the package is not on this device
                val alreadyInstalled = body?.success != true && body?.already_installed == true
                if (alreadyInstalled && PackageHelper.isAppInstalled(context, app.package_name)) {
                    Toast.makeText(context, context.getString(R.string.toast_already_installed), Toast.LENGTH_SHORT).show()
                    onError()
                    return@launch
                }
                if (!response.isSuccessful || (body?.success != true && !alreadyInstalled) || fileUrl == null) {
                    Toast.makeText(context, body?.error ?: context.getString(R.string.toast_download_error), Toast.LENGTH_SHORT).show()
                    onError()
                    return@launch
                }
                downloadingPackage = app.package_name
                AppInstaller.downloadAndInstall(context, fileUrl, app.package_name, { uri ->
                    downloadingPackage = null
                    AppInstaller.installApk(context, uri)
                    onComplete()
                    lifecycleScope.launch {
                        // A short wait for the installer, as the app page's checkAndConfirmInstall does
                        delay(3000)
                        if (!PackageHelper.isAppInstalled(context, app.package_name)) return@launch
                        try {
                            ApiClient.service.confirmInstall(request = ConfirmInstallRequest(app.package_name, deviceId))
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                        }
                    }
                }, onProgress)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError()
                NetworkUtils.handleNetworkError(context, e)
            }
        }
    }

    fun openApp(context: Context, packageName: String) {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            Toast.makeText(context, context.getString(R.string.toast_open_failed), Toast.LENGTH_SHORT).show()
            return
        }
        context.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Cancels the running download when it is this package's.
     */
    fun cancelDownload(context: Context, packageName: String) {
        if (downloadingPackage != packageName) return
        downloadingPackage = null
        AppInstaller.cancelDownload(context)
        Toast.makeText(context, context.getString(R.string.download_cancelled), Toast.LENGTH_SHORT).show()
    }
}
