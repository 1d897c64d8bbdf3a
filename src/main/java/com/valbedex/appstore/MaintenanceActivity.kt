package com.valbedex.appstore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.util.LanguageManager
import kotlinx.coroutines.launch

/**
 * Shows the page that the server's maintenance_mode serves while the store is closed.
 */
class MaintenanceActivity : AppCompatActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, MaintenanceActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.getMaintenanceMode()
                val html = response.body()?.maintenance?.htmlContent
                if (response.isSuccessful && html != null) {
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                }
            } catch (e: Exception) {
                android.util.Log.e("MaintenanceActivity", "Error loading maintenance page", e)
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { LanguageManager.updateContext(it) })
    }
}
