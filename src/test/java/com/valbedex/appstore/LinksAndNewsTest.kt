/*
 * Exercises where links lead: news post links, the support tab's web page, store app links passed
 * through DeepLinkActivity, and navigation inside WebViewActivity. Main-screen tests build
 * MainActivity against canned apps, maintenance and posts replies, then switch tabs with the
 * bottom navigation. Each click is checked by the activity it starts, found with TestApi's start
 * helpers. Some links stay in the in-app browser or are routed to DeepLinkActivity, while others
 * pass through LeaveConfirmActivity before an outside view intent is sent.
 */
package com.valbedex.appstore

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.valbedex.appstore.TestApi.APP_CHESS
import com.valbedex.appstore.TestApi.USER_ANNA
import com.valbedex.appstore.TestApi.answer
import com.valbedex.appstore.TestApi.calls
import com.valbedex.appstore.TestApi.waitUntil
import com.valbedex.appstore.data.model.User
import com.valbedex.appstore.util.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinksAndNewsTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        TestApi.reset()
        // MainActivity loads apps and the maintenance flag when it starts, so both get replies
        // here. Maintenance is off, so the normal tabs show.
        answer("apps", """{"success":true,"apps":[$APP_CHESS]}""")
        answer("maintenance_mode", """{"success":true,"maintenance":{"is_enabled":false,"html_content":""}}""")
        // One post whose content holds two links, each expected to become its own clickable span,
        // plus an image and a publisher to tap.
        answer("posts", """{"success":true,"posts":[
            {"id":1,"publisher_id":4,"publisher_name":"Северные Игры","publisher_avatar":null,"title":"Шахматы 1.2","content":"Читать https://shopfront.example/news/1 и https://other.example/page","image_url":"https://shopfront.example/img/1.png","created_at":"2025-01-10 12:00:00"}]}""")
    }

    /**
     * Waits for the first apps request before switching tabs, so the tab change does not
     * interleave with the screen's initial load. It then advances time to let the new fragment
     * settle.
     */
    private fun tab(id: Int) = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        waitUntil { calls("apps").isNotEmpty() }
        it.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
        TestApi.advance(10)
    }

    @Test
    fun newsLinksOpenInsideOrThroughConfirmAndImageAndPublisherOpenTheirScreens() {
        val main = tab(R.id.nav_news)
        val list = main.findViewById<RecyclerView>(R.id.news_recycler)
        waitUntil { list.adapter?.itemCount == 1 }
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Creates and binds the first row directly instead of waiting for a layout pass.
        val holder = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 0) }
        val content = holder.itemView.findViewById<TextView>(R.id.post_content)
        val spans = (content.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        assertEquals(2, spans.size)

        // The first link opens inside the app's WebViewActivity, while the second goes to
        // LeaveConfirmActivity.
        spans[0].onClick(content)
        assertEquals("https://shopfront.example/news/1", TestApi.waitForStart(WebViewActivity::class.java).getStringExtra("extra_url"))
        spans[1].onClick(content)
        val leave = TestApi.waitForStart(LeaveConfirmActivity::class.java)
        holder.itemView.findViewById<View>(R.id.post_image).performClick()
        assertEquals("https://shopfront.example/img/1.png", TestApi.waitForStart(ImageActivity::class.java).getStringExtra("extra_image_url"))
        holder.itemView.findViewById<View>(R.id.publisher_name).performClick()
        TestApi.waitForStart(PublisherActivity::class.java)

        // The confirm screen shows the full address. Pressing go sends it out as a view intent and
        // closes the screen.
        val confirm = Robolectric.buildActivity(LeaveConfirmActivity::class.java, leave).setup().get()
        assertEquals("https://other.example/page", confirm.findViewById<TextView>(R.id.leave_url).text.toString())
        confirm.findViewById<Button>(R.id.btn_go).performClick()
        val outside = TestApi.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://other.example/page", outside.dataString)
        assertTrue(confirm.isFinishing)
    }

    @Test
    fun supportTabLoadsTokenUrlWhenSignedInAndFallbackOtherwise() {
        // Without a session, the support tab loads the plain support page. The single() check
        // below shows no token was requested here.
        val signedOut = tab(R.id.nav_support)
        assertEquals("https://portal.example/support.php", shadowOf(signedOut.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        UserSession.saveUser(context, Gson().fromJson(USER_ANNA, User::class.java))
        answer("create_support_web_token", """{"success":true,"token":"t9","url":"https://portal.example/support.php?token=t9"}""")
        // WorkManager is started and an empty notifications reply is queued before the signed-in
        // screen is built.
        TestApi.startWorkManager()
        answer("get_notifications", """{"success":true,"notifications":[]}""")
        val signedIn = tab(R.id.nav_support)
        val webView = signedIn.findViewById<WebView>(R.id.webview)
        // When signed in, the tab first asks the server for a web token and then loads the address
        // the reply returns.
        waitUntil { shadowOf(webView).lastLoadedUrl == "https://portal.example/support.php?token=t9" }
        val sent = calls("create_support_web_token").single().body
        // Checked as text, since a Gson map would turn the user id 1 into 1.0.
        assertTrue(sent.contains("\"user_id\":1") && sent.contains("\"device_id\""))
    }

    @Test
    fun appLinkOpensAppPageOverMainScreenAndUnknownLinkOpensInAppBrowser() {
        answer("app", """{"success":true,"app":$APP_CHESS}""")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.catalog.example/app/com.north.chess"))
        // MainActivity hands a store app link on to DeepLinkActivity. That activity looks the
        // package up and opens AppDetailsActivity with the parcelled app.
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        val deepLink = TestApi.waitForStart(DeepLinkActivity::class.java)
        val activity = Robolectric.buildActivity(DeepLinkActivity::class.java, deepLink).setup().get()
        waitUntil { activity.isFinishing }
        assertEquals("com.north.chess", calls("app").single().query["package"])
        // The details intent is read from the deep link activity's own record if present,
        // otherwise from the application's queue.
        val stack = shadowOf(activity).nextStartedActivity ?: TestApi.nextStarted()!!
        val details = if (stack.component?.className == AppDetailsActivity::class.java.name) stack else TestApi.waitForStart(AppDetailsActivity::class.java)
        assertEquals("com.north.chess", details.getParcelableExtra<com.valbedex.appstore.data.model.App>("extra_app")?.package_name)

        // A path on the same host that is not an app page falls back to the in-app browser.
        val unknown = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.catalog.example/about"))
        val other = Robolectric.buildActivity(DeepLinkActivity::class.java, unknown).setup().get()
        waitUntil { other.isFinishing }
        assertTrue(TestApi.waitForStart(WebViewActivity::class.java).getStringExtra("extra_url")!!.startsWith("https://store"))
    }

    @Test
    fun inAppBrowserKeepsOwnHostsHandsAppLinksOnAndConfirmsOthers() {
        val intent = Intent(context, WebViewActivity::class.java)
            .putExtra("extra_url", "https://appstore.example/start").putExtra("extra_title", "T")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val client = shadowOf(webView).webViewClient
        // The action bar title comes from extra_title.
        assertEquals("T", activity.supportActionBar?.title)

        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://help.appstore.example/faq"))
        assertEquals("https://help.appstore.example/faq", shadowOf(webView).lastLoadedUrl)

        @Suppress("DEPRECATION")
        client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/x")
        // Any other host is sent to LeaveConfirmActivity under the url key, not extra_url.
        assertEquals("https://elsewhere.example/x", TestApi.waitForStart(LeaveConfirmActivity::class.java).getStringExtra("url"))

        @Suppress("DEPRECATION")
        client.shouldOverrideUrlLoading(webView, "https://apps.appstore.example/app/com.north.chess")
        val handedOn = TestApi.nextStarted()!!
        assertEquals(context.packageName, handedOn.`package`)
        assertEquals(DeepLinkActivity::class.java.name, context.packageManager.resolveActivity(handedOn, 0)?.activityInfo?.name)
        assertTrue(activity.isFinishing)
    }
}
