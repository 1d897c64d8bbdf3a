/*
 * Tests the list screens: a publisher's page, the updates screen and fragment, download buttons on
 * catalogue rows, and the installed-apps list. Packages are placed on the device through
 * Robolectric's package manager. The server side is canned replies, including app lookups answered
 * per package and a check_update reply naming three packages. Download tests watch the shadow
 * DownloadManager's request count, mark the latest request successful and advance time so the next
 * step runs. At the end they cancel the tracked download.
 */
package com.valbedex.appstore

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.valbedex.appstore.TestApi.APP_CHESS
import com.valbedex.appstore.TestApi.APP_NOTES
import com.valbedex.appstore.TestApi.answer
import com.valbedex.appstore.TestApi.calls
import com.valbedex.appstore.TestApi.waitUntil
import com.valbedex.appstore.fragments.UpdatesFragment
import com.valbedex.appstore.util.AppInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListsTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A third app derived from APP_CHESS by text replacement, with its own id, package and name,
     * so three distinct apps can be answered.
     */
    private val racing = APP_CHESS.replace("\"id\":1", "\"id\":4").replace("com.north.chess", "com.north.racing").replace("Шахматы", "Гонки")

    @Before
    fun setUp() {
        TestApi.reset()
        // Keys of the form app:<package> give each package its own details reply, while
        // calls("app") still counts every lookup.
        answer("app:com.north.chess", """{"success":true,"app":$APP_CHESS}""")
        answer("app:com.toolforge.notes", """{"success":true,"app":$APP_NOTES}""")
        answer("app:com.north.racing", """{"success":true,"app":$racing}""")
        // The client compares current_version_code with the version found on the device, not with
        // installed_version_code. Chess at 5 on the device against 12 here is an update and notes
        // at 21 is not. Racing counts only when a lower version is installed, as in the fragment
        // test with version 3.
        answer("check_update", """{"success":true,"updates":[
            {"package_name":"com.north.chess","current_version_code":12,"installed_version_code":5},
            {"package_name":"com.toolforge.notes","current_version_code":21,"installed_version_code":21},
            {"package_name":"com.north.racing","current_version_code":12,"installed_version_code":12}]}""")
        // The file address is built with TestApi.url, and version 12 matches the current version
        // listed above.
        answer("download", """{"success":true,"file_url":"${TestApi.url("/files/x.apk")}","version_code":12}""")
    }

    /**
     * Registers a package with the given version code and label in Robolectric's package manager,
     * so the app sees it as installed. The label defaults to the package name.
     */
    private fun install(pkg: String, versionCode: Int, label: String = pkg) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            longVersionCode = versionCode.toLong()
            applicationInfo = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label }
        })
    }

    /**
     * Uses the item's view type when creating the holder, so header rows and app rows each get
     * their own layout.
     */
    private fun row(list: RecyclerView, position: Int): View {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
    }

    @Test
    fun publisherPageShowsInfoAppsAndPostsTabs() {
        // apps_count and total_downloads feed the stats line, which is checked below for the
        // Russian plural "2 приложения" and the figure 162.
        answer("publisher", """{"success":true,"publisher":{"id":1,"name":"Северные Игры","description":"Игры","website_url":"https://north.example","apps_count":2,"total_downloads":162},"apps":[$APP_CHESS,$racing]}""")
        answer("posts", """{"success":true,"posts":[{"id":1,"publisher_id":1,"publisher_name":"Северные Игры","publisher_avatar":null,"title":"T","content":"C","image_url":null,"created_at":"2025-01-10 12:00:00"}]}""")
        val intent = Intent(context, PublisherActivity::class.java).putExtra("extra_publisher_id", 1)
        val a = Robolectric.buildActivity(PublisherActivity::class.java, intent).setup().get()
        val apps = a.findViewById<RecyclerView>(R.id.publisher_apps_recycler)
        waitUntil { apps.adapter?.itemCount == 2 && calls("posts").isNotEmpty() }
        // Both requests use the publisher_id from the intent extra.
        assertEquals("1", calls("publisher").single().query["publisher_id"])
        assertEquals("1", calls("posts").single().query["publisher_id"])
        assertEquals("Северные Игры", a.findViewById<TextView>(R.id.publisher_name).text.toString())
        val stats = a.findViewById<TextView>(R.id.publisher_stats).text.toString()
        assertTrue(stats, stats.contains("2 приложения") && stats.contains("162"))

        // The posts tab shows its own list and hides the apps list.
        a.findViewById<View>(R.id.tab_posts).performClick()
        val posts = a.findViewById<RecyclerView>(R.id.publisher_posts_recycler)
        assertEquals(View.VISIBLE, posts.visibility)
        assertEquals(View.GONE, apps.visibility)
        waitUntil { posts.adapter?.itemCount == 1 }

        // Tapping an app row opens that app's details.
        row(apps, 0).performClick()
        assertEquals(AppDetailsActivity::class.java.name, TestApi.nextStarted()?.component?.className)
    }

    @Test
    fun updatesListOnlyInstalledAppsWithALowerVersionAndUpdateOneDownloads() {
        // Racing is not installed, so of the three packages in check_update only chess, at 5 below
        // 12, yields a row.
        install("com.north.chess", 5)
        install("com.toolforge.notes", 21)
        val a = Robolectric.buildActivity(UpdatesActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recycler_view)
        // Every check_update entry is looked up, giving three calls, even though only one row
        // results.
        waitUntil { calls("app").size == 3 && list.adapter?.itemCount == 1 }
        assertTrue(calls("check_update").single().query["device_id"]!!.isNotEmpty())
        val chessRow = row(list, 0)
        assertEquals("Шахматы", chessRow.findViewById<TextView>(R.id.app_name).text.toString())
        assertEquals("Обновить", chessRow.findViewById<TextView>(R.id.btn_action).text.toString())
        // The row's Update button requests a download for its package and enqueues exactly one
        // DownloadManager request.
        chessRow.findViewById<View>(R.id.btn_action).performClick()
        waitUntil { calls("download").isNotEmpty() && shadowOf(context.getSystemService(DownloadManager::class.java)).requestCount == 1 }
        assertEquals("com.north.chess", calls("download").single().query["package"])
        // Cancels the tracked download before the test ends.
        com.valbedex.appstore.util.AppInstaller.cancelDownload(context)
    }

    @Test
    fun updatesWithNothingNewerShowTheEmptyMessage() {
        // Only notes is installed, at its current version, so no row qualifies and the empty state
        // shows its message.
        install("com.toolforge.notes", 21)
        val a = Robolectric.buildActivity(UpdatesActivity::class.java).setup().get()
        // Waits for all three lookups first, so the empty state is not read before the list has
        // been worked out.
        waitUntil { calls("app").size == 3 }
        waitUntil { a.findViewById<View>(R.id.empty_state).visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.toast_updates_none), a.findViewById<TextView>(R.id.empty_state_text).text.toString())
    }

    @Test
    fun updatesFragmentCountsUpdatesAndUpdateAllDownloadsEach() {
        install("com.north.chess", 5)
        install("com.north.racing", 3)
        // An empty catalogue keeps the main screen's own list idle while the fragment is placed in
        // its container.
        answer("apps", """{"success":true,"apps":[]}""")
        answer("maintenance_mode", """{"success":true,"maintenance":{"is_enabled":false,"html_content":""}}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = UpdatesFragment()
        main.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitNow()
        // The header appears once updates are known. Chess at 5 against 12 and racing at 3 against
        // 12 give a count of two.
        waitUntil { fragment.view?.findViewById<View>(R.id.updates_header)?.visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.updates_available_count, 2), fragment.requireView().findViewById<TextView>(R.id.updates_count_text).text.toString())
        fragment.requireView().findViewById<View>(R.id.btn_update_all).performClick()
        // One download at a time: the next app's starts when the one before has finished
        val dm = shadowOf(context.getSystemService(DownloadManager::class.java))
        waitUntil { dm.requestCount == 1 }
        // Marking the first request successful and advancing time lets the queue move on; the
        // second request appears only after that.
        shadowOf(dm.getRequest(AppInstaller.downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        TestApi.advance(1000)
        waitUntil { dm.requestCount == 2 }
        // Downloads are requested in the order the updates are listed.
        assertEquals(listOf("com.north.chess", "com.north.racing"), calls("download").map { it.query["package"] })
        AppInstaller.cancelDownload(context)
    }

    @Test
    fun rowDownloadFollowsAlreadyInstalledAndConfirmsOnlyAPackageOnTheDevice() {
        answer("apps", """{"success":true,"apps":[$APP_CHESS]}""")
        answer("maintenance_mode", """{"success":true,"maintenance":{"is_enabled":false,"html_content":""}}""")
        answer("confirm_install", """{"success":true}""")
        // A refusal saying the server already records this install, yet still giving a file to
        // download.
        val refusal = """{"success":false,"already_installed":true,"file_url":"${TestApi.url("/files/x.apk")}","version_code":12}"""
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.apps_recycler)
        waitUntil { list.adapter?.itemCount == 1 }
        val dm = shadowOf(context.getSystemService(DownloadManager::class.java))
        // Counts confirm_install requests that mention chess.
        fun chessConfirms() = calls("confirm_install").count { it.body.contains("com.north.chess") }
        // Clicks the row, waits for one more DownloadManager request, marks it successful and
        // advances time. It then drains started intents until the installer's view intent turns
        // up.
        fun downloadFromRowToInstaller() {
            val requests = dm.requestCount
            row(list, 0).findViewById<View>(R.id.btn_action).performClick()
            waitUntil { dm.requestCount == requests + 1 }
            shadowOf(dm.getRequest(AppInstaller.downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
            TestApi.advance(1000)
            assertTrue(generateSequence { TestApi.nextStarted() }.any { it.action == Intent.ACTION_VIEW })
        }

        // The server has this device's install on record, but the app was removed: downloaded again; the installer is declined
        answer("download", refusal)
        // Chess is not on the device, so the file downloads despite the refusal.
        downloadFromRowToInstaller()
        TestApi.advance(3100)
        answer("download", """{"success":true,"file_url":"${TestApi.url("/files/x.apk")}","version_code":12}""")
        downloadFromRowToInstaller()
        // No confirm is sent while the package is absent from the device, after either download.
        assertEquals(0, chessConfirms())
        // Once version 12 appears and time moves on, exactly one confirm is sent for the two
        // downloads.
        install("com.north.chess", 12)
        TestApi.advance(3100)
        waitUntil { chessConfirms() > 0 }
        assertEquals(1, chessConfirms())

        // An older version on the device while the server records the current one: nothing is downloaded
        install("com.north.chess", 5)
        answer("download", refusal)
        row(list, 0).findViewById<View>(R.id.btn_action).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.toast_already_installed) }
        assertEquals(2, dm.requestCount)
    }

    @Test
    fun installedAppsSplitIntoCatalogueAndOtherAndOpenTheRightScreen() {
        // Chess is in the catalogue reply, and the other tool is not.
        answer("apps", """{"success":true,"apps":[$APP_CHESS]}""")
        install("com.north.chess", 12, "Chess")
        install("org.other.tool", 1, "Tool")
        val a = Robolectric.buildActivity(InstalledAppsActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits for at least four rows: two headers and the two installed packages.
        waitUntil { (list.adapter?.itemCount ?: 0) >= 4 }
        val texts = (0 until list.adapter!!.itemCount).map { row(list, it) }
        // Header rows are bare TextViews, so they are picked out by type. The catalogue section
        // comes before the other one.
        val headers = texts.mapNotNull { (it as? TextView)?.text?.toString() }
        assertEquals(listOf(a.getString(R.string.installed_apps_in_market), a.getString(R.string.installed_apps_not_in_market)), headers)
        val chess = texts.first { it.findViewById<TextView>(R.id.app_package)?.text == "com.north.chess" }
        // The catalogue app carries the market badge.
        assertEquals(View.VISIBLE, chess.findViewById<View>(R.id.market_badge).visibility)
        chess.performClick()
        assertEquals(AppDetailsActivity::class.java.name, TestApi.nextStarted()?.component?.className)
        texts.first { it.findViewById<TextView>(R.id.app_package)?.text == "org.other.tool" }.performClick()
        // An app outside the catalogue opens the system app details settings for its package.
        val settings = TestApi.nextStarted()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:org.other.tool", settings.dataString)
    }
}
