/*
 * Shows one web page, passed in by start, in a WebView with JavaScript, DOM storage and pinch zoom
 * turned on. Every link the page follows goes through the client's shouldOverrideUrlLoading
 * overrides. App links go to this app's own activities and close the screen, links to other hosts
 * go to LeaveConfirmActivity, and anything else loads in the same WebView. Load errors show as a
 * toast, and Up closes the screen.
 */
package com.valbedex.appstore

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.valbedex.appstore.util.LanguageManager

class WebViewActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // With no URL extra, onCreate stops here after setContentView, so the screen stays open
        // with an empty WebView and no title.
        val url = intent.getStringExtra(EXTRA_URL) ?: return
        val title = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.app_name)

        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }
        // Both overrides check app links first, then external hosts, then load in place. They
        // always return true, so the WebView never navigates on its own and every allowed URL goes
        // through the explicit loadUrl call.
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    if (handleAppLink(url)) return true
                    if (openLeaveConfirmIfExternal(url)) return true
                    view?.loadUrl(url)
                }
                return true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url?.toString()
                if (url != null) {
                    if (handleAppLink(url)) return true
                    if (openLeaveConfirmIfExternal(url)) return true
                    view?.loadUrl(url)
                }
                return true
            }

            /** Возвращает true, если ссылка внешняя и мы открыли экран подтверждения. */
            private fun openLeaveConfirmIfExternal(url: String): Boolean {
                val host = try { Uri.parse(url).host?.lowercase() } catch (_: Exception) { null }
                // Only appstore.example and its subdomains stay in the WebView. The leading dot
                // keeps lookalike hosts such as "notappstore.example" out. A URL without a host
                // (mail, phone) goes out too, to the app that handles it.
                if (host != null && (host == "apps.appstore.example" || host == "appstore.example" || host.endsWith(".appstore.example"))) return false
                // If LeaveConfirmActivity cannot be started, this returns false and the caller
                // loads the URL in this WebView instead.
                return try {
                    LeaveConfirmActivity.start(this@WebViewActivity, url)
                    true
                } catch (_: Exception) {
                    false
                }
            }

            /** Возвращает true, если ссылка разобрана как ссылка приложения и обработана. */
            private fun handleAppLink(url: String): Boolean {
                if (url.contains("apps.appstore.example") &&
                    (url.contains("/app/") || url.contains("package="))
                ) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // setPackage keeps the VIEW intent inside this app. If an activity starts,
                    // this screen finishes; if none takes the link, the exception gives false and
                    // the external-host check runs next.
                    intent.setPackage(packageName)
                    return try {
                        startActivity(intent)
                        finish()
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
                return false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Each error passed here shows its description in a toast; an error without a
                // description shows nothing.
                error?.description?.let { Toast.makeText(this@WebViewActivity, "Error: $it", Toast.LENGTH_SHORT).show() }
            }
        }
        webView.loadUrl(url)
    }

    override fun attachBaseContext(newBase: Context?) {
        // The Context returned by LanguageManager.updateContext becomes the base, so resources
        // read here, such as the app_name fallback title, come through it; a null base stays null.
        super.attachBaseContext(newBase?.let { LanguageManager.updateContext(it) })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"

        /**
         * The extra keys are private, so this is how the screen gets its URL and title. A title is
         * always put here, yet onCreate still falls back to app_name.
         */
        fun start(context: Context, url: String, title: String) {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
            }
            context.startActivity(intent)
        }
    }
}
