/*
 * Turns an incoming link into one action, then closes, so the screen only passes the user on.
 * handleIntent checks the link in a fixed order. Links with the custom host are handled by query
 * parameter: Yandex login, Yandex linking and account deletion results. A password reset link goes
 * to AuthActivity. Any other link has a package name taken from it and looked up through
 * ApiClient. A found app opens as details over MainActivity; otherwise openInBrowser shows a
 * wrapped link in WebViewActivity. The coroutine branches call finish() only after their request
 * ends.
 */
package com.valbedex.appstore

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.TaskStackBuilder
import androidx.lifecycle.lifecycleScope
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.util.LanguageManager
import kotlinx.coroutines.launch

class DeepLinkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate and onNewIntent both go through handleIntent, so a link sent to a running
        // instance is handled the same way as a fresh launch.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // A launch with no data URI has nothing to act on, so the screen closes at once.
        val data = intent.data ?: run { finish(); return }

        // ── Яндекс OAuth callback ──
        if (data.scheme == "" && data.host == "app") {
            val yandexToken = data.getQueryParameter("yandex_token")
            val yandexError = data.getQueryParameter("yandex_error")

            // The token is checked before the error, so when both parameters are present only the
            // token is processed.
            if (!yandexToken.isNullOrEmpty()) {
                // Обмениваем токен на данные пользователя
                lifecycleScope.launch {
                    try {
                        val deviceId = com.valbedex.appstore.util.DeviceIdHelper.getDeviceId(this@DeepLinkActivity)
                        val tokenResponse = ApiClient.service.getUserByYandexToken(
                            request = com.valbedex.appstore.data.api.YandexAppTokenRequest(yandexToken, deviceId)
                        )
                        val body = tokenResponse.body()
                        // Success needs both an HTTP success and success == true in the body. A
                        // null body or a false flag goes to the else branch, which shows the
                        // server's error text when it has one and the generic string otherwise.
                        if (tokenResponse.isSuccessful && body?.success == true) {
                            // If success is true but user is null, nothing is saved, yet the
                            // success toast and the move to MainActivity still happen.
                            body.user?.let { com.valbedex.appstore.util.UserSession.saveUser(this@DeepLinkActivity, it) }
                            android.widget.Toast.makeText(
                                this@DeepLinkActivity,
                                getString(com.valbedex.appstore.R.string.toast_login_success),
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                            // Переходим на главный экран, сбрасывая бэкстек авторизации
                            val intent = android.content.Intent(this@DeepLinkActivity, MainActivity::class.java).apply {
                                // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh
                                // task, so Back cannot return to the login screens below it.
                                flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            startActivity(intent)
                        } else {
                            val msg = body?.error ?: getString(com.valbedex.appstore.R.string.toast_login_error)
                            android.widget.Toast.makeText(this@DeepLinkActivity, msg, android.widget.Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        android.widget.Toast.makeText(
                            this@DeepLinkActivity,
                            e.message ?: getString(com.valbedex.appstore.R.string.toast_login_error),
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
                    // finish() runs after every outcome of the exchange: success, a server error,
                    // or a caught exception.
                    finish()
                }
                // Returning right after launch keeps the later checks from running while the
                // request is pending; the coroutine finishes the screen itself.
                return
            }
            if (!yandexError.isNullOrEmpty()) {
                android.widget.Toast.makeText(this, yandexError, android.widget.Toast.LENGTH_LONG).show()
                finish()
                return
            }

            // Результат привязки Яндекса
            val yandexLinkOk = data.getQueryParameter("yandex_link_ok")
            val yandexLinkError = data.getQueryParameter("yandex_link_error")
            // yandex_link_ok counts by its presence alone, so even an empty value reports the link
            // as successful.
            if (yandexLinkOk != null) {
                // Обновляем данные пользователя в сессии с сервера
                val currentUser = com.valbedex.appstore.util.UserSession.getCurrentUser(this)
                // With a signed-in user, the stored profile is first refreshed from the server.
                // Without one, the toast shows and the screen closes at once.
                if (currentUser != null) {
                    lifecycleScope.launch {
                        try {
                            val deviceId = com.valbedex.appstore.util.DeviceIdHelper.getDeviceId(this@DeepLinkActivity)
                            val res = com.valbedex.appstore.data.api.ApiClient.service.getUserProfile(userId = currentUser.id, deviceId = deviceId)
                            val body = res.body()
                            if (res.isSuccessful && body?.success == true) {
                                body.user?.let { com.valbedex.appstore.util.UserSession.saveUser(this@DeepLinkActivity, it) }
                            }
                        } catch (_: Exception) {}
                        // The linked toast and finish() run whether the profile refresh succeeded,
                        // returned an error, or threw.
                        runOnUiThread {
                            android.widget.Toast.makeText(this@DeepLinkActivity,
                                getString(com.valbedex.appstore.R.string.auth_yandex_linked),
                                android.widget.Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    }
                } else {
                    android.widget.Toast.makeText(this, getString(com.valbedex.appstore.R.string.auth_yandex_linked), android.widget.Toast.LENGTH_SHORT).show()
                    finish()
                }
                return
            }
            if (!yandexLinkError.isNullOrEmpty()) {
                android.widget.Toast.makeText(this, yandexLinkError, android.widget.Toast.LENGTH_LONG).show()
                finish()
                return
            }

            // Успешное удаление аккаунта
            if (data.getQueryParameter("account_deleted") != null) {
                com.valbedex.appstore.util.UserSession.logout(this)
                android.widget.Toast.makeText(this, getString(com.valbedex.appstore.R.string.toast_profile_deleted),
                    android.widget.Toast.LENGTH_SHORT).show()
                val intent = android.content.Intent(this, MainActivity::class.java)
                intent.flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
                return
            }

            // Ошибка при удалении аккаунта
            val accountDeletedError = data.getQueryParameter("account_deleted_error")
            if (accountDeletedError != null) {
                android.widget.Toast.makeText(this,
                    accountDeletedError ?: getString(com.valbedex.appstore.R.string.toast_profile_delete_error),
                    android.widget.Toast.LENGTH_LONG).show()
                finish()
                return
            }
        }

        // ── Ссылка на сброс пароля ──
        if ((data.host == "" || data.host == "") && data.path == "") {
            val mode = data.getQueryParameter("mode")
            val token = data.getQueryParameter("token")
            if (mode == "reset_password" && !token.isNullOrEmpty()) {
                // Открываем AuthActivity в режиме сброса пароля
                val intent = Intent(this, com.valbedex.appstore.AuthActivity::class.java).apply {
                    putExtra("mode", "reset_password")
                    putExtra("token", token)
                }
                startActivity(intent)
                finish()
                return
            }
        }

        val packageName = extractPackageName(data)

        // A link with no package name is not an app link, so it goes straight to the browser
        // fallback.
        if (packageName == null) {
            openInBrowser(data.toString())
            finish()
            return
        }

        lifecycleScope.launch {
            try {
                val response = ApiClient.service.getApp(packageName = packageName)
                // The app counts as missing when the HTTP call fails, the success flag is not
                // true, or the body carries no app.
                val app = if (response.isSuccessful && response.body()?.success == true) response.body()?.app else null
                if (app != null) {
                    // MainActivity is placed under AppDetailsActivity, so Back from the details
                    // lands on the main screen instead of leaving the app.
                    val stackBuilder = TaskStackBuilder.create(this@DeepLinkActivity)
                    stackBuilder.addNextIntent(Intent(this@DeepLinkActivity, MainActivity::class.java))
                    val detailsIntent = Intent(this@DeepLinkActivity, AppDetailsActivity::class.java).apply {
                        putExtra(AppDetailsActivity.EXTRA_APP, app)
                    }
                    stackBuilder.addNextIntent(detailsIntent)
                    stackBuilder.startActivities()
                    finish()
                    return@launch
                }
            } catch (_: Exception) {}
            // A missing app and a caught exception, such as a network failure, both end here, in
            // the browser fallback.
            openInBrowser(data.toString())
            finish()
        }
    }

    /**
     * Tries sources in priority order. An explicit package query parameter comes first, then the
     * first path segment of a custom-host link, then the segment after a leading app segment, and
     * last the final dotted segment that matches the pattern. Returns null when the path has no
     * segments. Example: "?package=com.foo" returns "com.foo" before the path is read.
     */
    private fun extractPackageName(uri: Uri): String? {
        val scheme = uri.scheme
        val host = uri.host
        val path = uri.path

        val idParam = uri.getQueryParameter("package")
        if (!idParam.isNullOrEmpty()) return idParam

        val customSegments = if (scheme == "" && host == "app") {
            path?.trimStart('/')?.split('/')?.filter { it.isNotEmpty() }
        } else null
        if (!customSegments.isNullOrEmpty()) return customSegments[0]

        val segments = path?.trimStart('/')?.split('/')?.filter { it.isNotEmpty() }
        if (segments.isNullOrEmpty()) return null

        // Example: path "/app/com.foo/details" splits into [app, com.foo, details] and returns
        // "com.foo".
        if (segments.size > 1 && segments[0] == "app") return segments[1]

        // Segments are scanned from the end, so for "/apps/com.a/com.b" the segment "com.b" is
        // tried first.
        return segments
            .reversed()
            .firstOrNull { it.isNotEmpty() && it.contains('.') && it.matches(Regex("", RegexOption.IGNORE_CASE)) }
    }

    /**
     * When the condition holds, the link is wrapped in the store's download page address. The
     * extracted package is included when there is one, and every value is URL-encoded. The result
     * opens in WebViewActivity, titled with the app name.
     */
    fun openInBrowser(url: String) {
        val urlToOpen = if (url.contains("")) {
            val uri = Uri.parse(url)
            val pkg = extractPackageName(uri)
            if (pkg != null) "https://store.example/download?package=${Uri.encode(pkg)}&url=${Uri.encode(url)}"
            else "https://store.example/download?url=${Uri.encode(url)}"
        } else url
        WebViewActivity.start(this, urlToOpen, getString(com.valbedex.appstore.R.string.app_name))
    }

    /**
     * The base context is wrapped by LanguageManager, so the strings used in toasts and titles
     * come from the language the app has chosen.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { LanguageManager.updateContext(it) })
    }
}
