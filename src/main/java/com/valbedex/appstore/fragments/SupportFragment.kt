/*
 * Shows a support web page in a WebView. On view creation it sets up the WebView and installs a
 * client that sends link taps either to an activity of this same app or back into the WebView. The
 * client also hides the progress bar when a page finishes or the main frame fails. It then chooses
 * what to load: for a signed-in user it asks the API for a per-user support URL in a coroutine
 * bound to the view lifecycle and falls back to a fixed support page on any failure, and without a
 * user it loads the fixed page at once. Both view fields must be assigned in onViewCreated before
 * loadSupportUrl runs.
 */
package com.valbedex.appstore.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valbedex.appstore.R
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.api.SupportWebTokenRequest
import com.valbedex.appstore.util.DeviceIdHelper
import com.valbedex.appstore.util.UserSession
import kotlinx.coroutines.launch

class SupportFragment : Fragment() {
    /**
     * Assigned in onViewCreated; reading either field before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.webview)
        progress = view.findViewById(R.id.progress)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false

        // Both shouldOverrideUrlLoading overloads return true in every branch, so the WebView
        // never navigates by itself: the client either hands the link to an activity or calls
        // loadUrl explicitly. With a null URL, navigation is simply dropped.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.let {
                    // Проверяем, является ли ссылка deep-link на приложение
                    if (handleAppLink(it)) {
                        return true
                    }
                    // Обычная ссылка - открываем в WebView
                    view?.loadUrl(it)
                    return true
                }
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString()
                url?.let {
                    // Проверяем, является ли ссылка deep-link на приложение
                    if (handleAppLink(it)) {
                        return true
                    }
                    // Обычная ссылка - открываем в WebView
                    view?.loadUrl(it)
                    return true
                }
                return true
            }

            // A URL matches when it contains the portal host string and either "/app/" or
            // "package=". With setPackage, only this app's activities can receive it, and if none
            // match, startActivity throws and the method returns false so the caller loads the
            // link in the WebView instead.
            private fun handleAppLink(url: String): Boolean {
                // Проверяем, является ли ссылка HTTP deep-link на приложение
                if (url.contains("portal.example") && (url.contains("/app/") || url.contains("package="))) {
                    // Пытаемся открыть через обычный Intent.VIEW
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.setPackage(requireContext().packageName) // Ограничиваем только нашим приложением
                    try {
                        startActivity(intent)
                        return true // Ссылка обработана
                    } catch (e: Exception) {
                        // Если не получилось, продолжаем обычную обработку
                        return false
                    }
                }
                return false
            }

            // Hides the spinner that loadSupportUrl shows for signed-in users.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progress.visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Failing sub-resources such as images also come here: only the page itself counts.
                if (request?.isForMainFrame != true) return
                progress.visibility = View.GONE
                // A null description shows no toast, but the spinner is still hidden.
                error?.description?.let {
                    Toast.makeText(requireContext(), "Error: $it", Toast.LENGTH_SHORT).show()
                }
            }
        }

        loadSupportUrl()
    }

    /**
     * Only the signed-in branch shows the spinner, because only it waits on a network call before
     * loading.
     */
    private fun loadSupportUrl() {
        val user = UserSession.getCurrentUser(requireContext())
        if (user != null) {
            progress.visibility = View.VISIBLE
            // The view lifecycle scope cancels this coroutine in onDestroyView, so a late response
            // cannot call loadUrl on a WebView that is gone.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val deviceId = DeviceIdHelper.getDeviceId(requireContext())
                    val response = ApiClient.service.createSupportWebToken(
                        request = SupportWebTokenRequest(user.id, deviceId)
                    )
                    // A per-user URL is used only when the HTTP call succeeds, the body's success
                    // is true and url is non-null. For example, HTTP 200 with success false loads
                    // the fallback page.
                    val url = if (response.isSuccessful && response.body()?.success == true) {
                        response.body()?.url ?: "https://portal.example/support.php"
                    } else {
                        "https://portal.example/support.php"
                    }
                    webView.loadUrl(url)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    webView.loadUrl("https://portal.example/support.php")
                }
            }
        } else {
            webView.loadUrl("https://portal.example/support.php")
        }
    }
}
