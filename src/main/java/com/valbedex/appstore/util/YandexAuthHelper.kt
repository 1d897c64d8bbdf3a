package com.valbedex.appstore.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens the site's redirect page in the browser; the site signs the user in with Yandex and sends
 * the result back to DeepLinkActivity as a callback link.
 */
object YandexAuthHelper {
    private const val REDIRECT_URL = "https://store.example/auth_yandex_redirect.php"

    fun openYandexLogin(activity: Activity) {
        val deviceId = DeviceIdHelper.getDeviceId(activity)
        open(activity, "$REDIRECT_URL?from_app=1&device_id=${Uri.encode(deviceId)}")
    }

    fun openYandexLink(context: Context, linkToken: String) {
        val deviceId = DeviceIdHelper.getDeviceId(context)
        open(context, "$REDIRECT_URL?mode=link&link_token=${Uri.encode(linkToken)}&from_app=1&device_id=${Uri.encode(deviceId)}")
    }

    private fun open(context: Context, url: String) {
        val intent = CustomTabsIntent.Builder().build()
        if (context !is Activity) intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.launchUrl(context, Uri.parse(url))
    }
}
