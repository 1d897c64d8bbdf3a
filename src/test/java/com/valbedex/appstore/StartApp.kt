/*
 * Runs the app's start-up path end to end and prints what each stage shows instead of asserting
 * it. It loads the splash, waits for a served page to replace the local fallback, lets the splash
 * timer pass, and builds the main screen from the intent the splash started. If the main screen
 * finishes, it builds the maintenance screen from the started intent and prints its page.
 * Otherwise it binds every catalogue row and prints its fields.
 */
package com.valbedex.appstore

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start (see README and start.sh), not a test: runs the app from its launcher under
 * Robolectric against the API stand-in and prints what the main screen shows, or the maintenance
 * page when the main screen closes for it. Robolectric's
 * WebView renders nothing, so the only engine work done here is reporting each splash page loaded.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    /**
     * Polls in real time for up to millis, idling the main looper every 20 ms; unlike waitUntil it
     * never fails, it just returns.
     */
    private fun runMainLooper(millis: Long, until: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun start() {
        println("API: " + System.getProperty("appstore.api.base"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val webView = splash.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // Reads the splash's private fallback HTML, so any other loaded page can be recognized as
        // one the server supplied.
        val local = SplashActivity::class.java.getDeclaredMethod("getFallbackSplashHTML").apply { isAccessible = true }.invoke(splash)
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        runMainLooper(5000) { shadowOf(webView).lastLoadDataWithBaseURL.data != local }
        if (shadowOf(webView).lastLoadDataWithBaseURL.data != local) {
            println("Splash page served: " + shadowOf(webView).lastLoadDataWithBaseURL.data)
            shadowOf(webView).webViewClient.onPageFinished(webView, null)
        }
        // The splash tests show the next screen opens between 2900 and 3100 ms after a page
        // finishes, so 3000 ms of looper time is meant to reach that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        val next = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        println("Splash opened: " + next?.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.apps_recycler)
        // Stops as soon as either outcome appears: the screen closing for maintenance, or at least
        // one app row.
        runMainLooper(10000) { main.isFinishing || (list.adapter?.itemCount ?: 0) > 0 }
        if (main.isFinishing) {
            val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            println("Main screen closed, opened: " + opened?.component?.className)
            val maintenance = Robolectric.buildActivity(MaintenanceActivity::class.java, opened).setup().get()
            val page = maintenance.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            runMainLooper(5000) { shadowOf(page).lastLoadDataWithBaseURL != null }
            println("Maintenance page served: " + shadowOf(page).lastLoadDataWithBaseURL?.data)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        println("Home tab, ${adapter.itemCount} apps:")
        for (i in 0 until adapter.itemCount) {
            // Each row gets its own holder of view type 0, bound at position i, so the text views
            // reflect that app.
            val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView
            fun text(id: Int) = row.findViewById<TextView>(id).text
            println("  ${text(R.id.app_name)} | ${text(R.id.app_category)} | ${text(R.id.app_publisher)} | ${text(R.id.app_rating)} | [${text(R.id.btn_action)}]")
        }
    }
}
