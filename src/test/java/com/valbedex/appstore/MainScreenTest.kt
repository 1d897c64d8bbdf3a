/*
 * Robolectric tests that drive the store's screens against the shared TestApi server: the splash
 * and maintenance pages, the home catalogue, the search tab, voice input, the install confirmation
 * and notification polling. Each test starts from setUp's default answers for apps, maintenance
 * and install confirmation, and may override an action before it opens a screen. Network answers
 * arrive on other threads, so the tests use waitUntil or advance to run the main looper until the
 * screen shows the expected state. Started screens are read back from the application's
 * started-activity queue with nextStarted or waitForStart.
 */
package com.valbedex.appstore

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.speech.RecognizerIntent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.valbedex.appstore.TestApi.APP_CHESS
import com.valbedex.appstore.TestApi.APP_NOTES
import com.valbedex.appstore.TestApi.USER_ANNA
import com.valbedex.appstore.TestApi.answer
import com.valbedex.appstore.TestApi.calls
import com.valbedex.appstore.TestApi.waitUntil
import com.valbedex.appstore.data.model.User
import com.valbedex.appstore.util.UserSession
import com.valbedex.appstore.worker.NotificationPollWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Read on each use, so every access returns the current test's application context.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Clears the calls, answers and delays left by the previous test, because TestApi is a
        // single object shared by the whole JVM.
        TestApi.reset()
        answer("apps", """{"success":true,"apps":[$APP_CHESS,$APP_NOTES]}""")
        // Maintenance is off by default, so MainActivity stays open unless a test changes this
        // answer.
        answer("maintenance_mode", """{"success":true,"maintenance":{"is_enabled":false,"html_content":""}}""")
        answer("confirm_install", """{"success":true}""")
    }

    private fun startMain(intent: Intent? = null): ActivityController<MainActivity> {
        // setup() takes the activity through create, start and resume; the wait then makes sure
        // the catalogue request has gone out before the test looks at the screen.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitUntil { calls("apps").isNotEmpty() }
        return controller
    }

    private fun recycler(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id)

    @Test
    fun splashShowsServedPageThenOpensMainScreen() {
        answer("splash_screen", """{"success":true,"html_content":"<h1>Served splash</h1>"}""")
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash uses a WebView as the only child of its content view.
        val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        waitUntil { shadowOf(webView).lastLoadDataWithBaseURL?.data == "<h1>Served splash</h1>" }
        // Robolectric's WebView never finishes a page on its own, so the client is called by hand;
        // the splash timer counts from this call.
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        // 2900 ms is not yet enough time, but 3100 ms in total is, so the main screen opens
        // between those two points after the page finishes.
        TestApi.advance(2900)
        assertTrue(!activity.isFinishing)
        TestApi.advance(200)
        assertEquals(MainActivity::class.java.name, TestApi.nextStarted()?.component?.className)
        assertTrue(activity.isFinishing)

        // Opened again from the application context, which is no screen
        SplashActivity.start(context)
        assertEquals(SplashActivity::class.java.name, TestApi.nextStarted()?.component?.className)
    }

    @Test
    fun maintenanceModeOpensMaintenancePageAndClosesMainScreen() {
        // Turning maintenance on makes MainActivity finish itself and start MaintenanceActivity
        // with the served HTML.
        answer("maintenance_mode", """{"success":true,"maintenance":{"is_enabled":true,"html_content":"<p>Closed for works</p>"}}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.isFinishing }
        val next = TestApi.waitForStart(MaintenanceActivity::class.java)
        // The maintenance screen is built from the intent the main screen actually sent, so the
        // HTML has to travel in that intent's extras.
        val maintenance = Robolectric.buildActivity(MaintenanceActivity::class.java, next).setup().get()
        val webView = maintenance.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        waitUntil { shadowOf(webView).lastLoadDataWithBaseURL?.data == "<p>Closed for works</p>" }
    }

    @Test
    fun homeTabShowsCatalogueFiltersByCategoryAndReloadsOnPull() {
        // Gives only the chess app an icon URL served by the test server; Notes keeps a null icon.
        answer("apps", """{"success":true,"apps":[${APP_CHESS.replace("\"icon_url\":null", "\"icon_url\":\"${TestApi.url("/chess.png")}\"")},$APP_NOTES]}""")
        val main = startMain().get()
        val list = recycler(main, R.id.apps_recycler)
        waitUntil { list.adapter?.itemCount == 2 }
        // A row that showed the chess icon, recycled for Notes, which has none, shows the placeholder
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(0)).also { adapter.bindViewHolder(it, 0) }
        val icon = holder.itemView.findViewById<android.widget.ImageView>(R.id.app_icon)
        // Sets a bitmap by hand, as if the chess icon had loaded, so the rebind below shows that
        // the adapter replaces the image rather than leaving it in place.
        icon.setImageBitmap(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888))
        adapter.bindViewHolder(holder, 1)
        assertEquals(R.drawable.ic_launcher_foreground, shadowOf(icon.drawable).createdFromResId)

        val pills = main.findViewById<LinearLayout>(R.id.categories_container)
        // "All" first, then the sorted categories
        assertEquals(3, pills.childCount)
        // Each of the two categories holds exactly one app, so choosing a category pill leaves one
        // row, and pill 0 ("All") brings both rows back.
        pills.getChildAt(2).performClick()
        assertEquals(1, list.adapter?.itemCount)
        pills.getChildAt(0).performClick()
        assertEquals(2, list.adapter?.itemCount)

        val before = calls("apps").size
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The refresh listener is held in a private field, so reflection is used to fire it the
        // way a pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A new apps call must go out and the spinner must stop, which shows the reload both runs
        // and finishes.
        waitUntil { calls("apps").size > before && !swipe.isRefreshing }
    }

    @Test
    fun searchTabMatchesEveryWordInLatinOrCyrillicAndShowsEmptyState() {
        val main = startMain().get()
        // The search tab is a fragment added in a transaction, so its views appear only after the
        // looper runs.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_search
        waitUntil { main.findViewById<View>(R.id.recycler_view) != null }
        val field = main.findViewById<EditText>(R.id.search_input)
        val list = recycler(main, R.id.recycler_view)
        waitUntil { list.adapter?.itemCount == 2 }

        // The Latin words select only the chess app, whose name and description are Cyrillic; this
        // shows the search matches across the two scripts.
        field.setText("shahm komp")
        assertEquals(1, list.adapter?.itemCount)
        // Each word must match the same app: one word fits chess and the other fits Notes, so no
        // row is left and the empty state shows.
        field.setText("шахматы notes")
        assertEquals(0, list.adapter?.itemCount)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty_state).visibility)
        // Upper-case Cyrillic still finds the Latin-named Notes, so matching ignores both case and
        // script.
        field.setText("НОТЕС")
        assertEquals(1, list.adapter?.itemCount)
    }

    @Test
    fun voiceResultFillsHomeFieldAndSearchTabDialogResultFillsItsField() {
        val recognizer = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.voice"; name = "com.voice.Recognize" }
        }
        // Registers an activity that handles the speech intent, so the home tab's microphone takes
        // the system recognizer path.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer)
        // Notifications were allowed before, so the main screen asks for nothing at its start
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val main = startMain().get()
        val list = recycler(main, R.id.apps_recycler)
        waitUntil { list.adapter?.itemCount == 2 }

        // No microphone permission yet: the system asks, the user allows, and the recognizer starts
        main.findViewById<ImageButton>(R.id.search_mic).performClick()
        // Tapping the microphone without the audio permission first asks for exactly RECORD_AUDIO.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Grants the permission and passes the result back by hand, as the system would after the
        // user allows it.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        // Drains started-for-result requests until the recognizer intent appears, skipping any
        // others that were queued first.
        val request = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("notes")))
        // The recognized text is written into the home field and filters the list down to Notes.
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals("notes", main.findViewById<EditText>(R.id.search_input).text.toString())

        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_search
        waitUntil { main.findViewById<View>(R.id.recycler_view) != null }
        main.findViewById<ImageButton>(R.id.search_mic).performClick()
        // On the search tab the microphone opens a VoiceSearchDialog in some fragment's child
        // manager rather than the system recognizer, so every top fragment is searched for the
        // tag.
        waitUntil { main.supportFragmentManager.fragments.any { f -> f.childFragmentManager.findFragmentByTag("voice_search") != null } }
        val dialog = main.supportFragmentManager.fragments.firstNotNullOf { it.childFragmentManager.findFragmentByTag("voice_search") as? VoiceSearchDialog }
        val webView = dialog.dialog!!.findViewById<android.view.ViewGroup>(android.R.id.content).let { findWebView(it) }
        // The page recognises one language, the app's, and its microphone capture is allowed
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("recognition.lang = 'ru-RU';"))
        var granted: List<String>? = null
        // Records what the page's client grants or denies for an audio-capture request.
        shadowOf(webView).webChromeClient.onPermissionRequest(object : android.webkit.PermissionRequest() {
            override fun getOrigin() = android.net.Uri.EMPTY
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<out String>) { granted = resources.toList() }
            override fun deny() { granted = emptyList() }
        })
        assertEquals(listOf(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
        // The dialog's page reports speech through the JavaScript interface named
        // AndroidInterface; calling onResult by reflection does what the page script would do.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidInterface")
        bridge.javaClass.getMethod("onResult", String::class.java).invoke(bridge, "шахматы")
        waitUntil { recycler(main, R.id.recycler_view).adapter?.itemCount == 1 }
        assertEquals("шахматы", main.findViewById<EditText>(R.id.search_input).text.toString())
    }

    /**
     * Searches the view tree depth first. A subtree with no WebView throws, and runCatching
     * swallows that so the search goes on to the next sibling; the inline lambda's return hands a
     * found view straight out.
     */
    private fun findWebView(group: android.view.ViewGroup): WebView {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is WebView) return child
            if (child is android.view.ViewGroup) runCatching { return findWebView(child) }
        }
        throw AssertionError("no WebView")
    }

    @Test
    fun mainScreenConfirmsItsOwnInstall() {
        startMain()
        waitUntil { calls("confirm_install").isNotEmpty() }
        // Exactly one confirmation is sent, and its JSON body names the store's own package.
        assertTrue(calls("confirm_install").single().body.contains("\"package_name\":\"com.valbedex.appstore\""))
    }

    @Test
    fun signedInUserGetsPollingAndANotificationThatOpensTheTicket() {
        // Without this call WorkManager.getInstance would find no initialized instance under
        // Robolectric.
        TestApi.startWorkManager()
        // A saved user is what makes the main screen schedule notification polling.
        UserSession.saveUser(context, Gson().fromJson(USER_ANNA, User::class.java))
        answer("get_notifications", """{"success":true,"notifications":[]}""")
        startMain()
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("notification_poll").get()
        // The polling work is unique, so one entry is expected under its name.
        assertEquals(1, work.size)

        answer("get_notifications", """{"success":true,"notifications":[{"id":5,"type":"ticket_reply","ticket_id":7,"subject":"s","is_read":0}]}""")
        // The worker is built and run directly so its doWork runs synchronously inside
        // runBlocking, without waiting on the scheduler.
        val worker = NotificationPollWorker(context, workerParameters())
        runBlocking { worker.doWork() }
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(context.getString(R.string.notif_ticket_reply), shadowOf(posted).contentTitle)
        // For a ticket reply, the text is "#" followed by the ticket id, here 7.
        assertEquals("#7", shadowOf(posted).contentText)

        answer("create_support_web_token", """{"success":true,"token":"tok1","url":"x"}""")
        // The notification's tap intent is replayed as the intent that starts MainActivity.
        val tap = shadowOf(posted.contentIntent).savedIntent
        startMain(tap)
        val opened = TestApi.waitForStart(WebViewActivity::class.java)
        // The main screen gets a web token and opens WebViewActivity on the support page with that
        // token and a URL-encoded redirect to ticket 7.
        assertEquals("https://store.catalog.example/support.php?token=tok1&redirect=%2Fsupport_ticket.php%3Fid%3D7", opened.getStringExtra("extra_url"))
    }

    /**
     * Hand-built parameters on a fresh single-thread executor; the progress and foreground
     * updaters return futures that are never completed.
     */
    private fun workerParameters(): WorkerParameters {
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        return WorkerParameters(
            java.util.UUID.randomUUID(), androidx.work.Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1,
            executor, androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(executor),
            androidx.work.WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> androidx.work.impl.utils.futures.SettableFuture.create<Void>() },
            { _, _, _ -> androidx.work.impl.utils.futures.SettableFuture.create<Void>() }
        )
    }
}
