package com.valbedex.appstore

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.valbedex.appstore.TestApi.APP_CHESS
import com.valbedex.appstore.TestApi.USER_ANNA
import com.valbedex.appstore.TestApi.answer
import com.valbedex.appstore.TestApi.calls
import com.valbedex.appstore.TestApi.waitUntil
import com.valbedex.appstore.data.model.App
import com.valbedex.appstore.data.model.User
import com.valbedex.appstore.util.LanguageManager
import com.valbedex.appstore.util.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppPageTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val chess: App = Gson().fromJson(APP_CHESS, App::class.java)

    @Before
    fun setUp() {
        TestApi.reset()
        answer("app", """{"success":true,"app":$APP_CHESS}""")
        answer("reviews", """{"success":true,"reviews":[
            {"rating":5,"comment":"Отлично","created_at":"2025-01-12","username":"anna","user_id":1,"reply":{"reply_text":"Спасибо!","reply_date":"2025-01-13","publisher_name":"Северные Игры"}},
            {"rating":3,"comment":null,"created_at":"2025-01-14","username":null,"user_id":2}]}""")
        answer("confirm_install", """{"success":true}""")
    }

    private fun open(): AppDetailsActivity {
        val intent = Intent(context, AppDetailsActivity::class.java).putExtra(AppDetailsActivity.EXTRA_APP, chess)
        val activity = Robolectric.buildActivity(AppDetailsActivity::class.java, intent).setup().get()
        waitUntil { calls("reviews").isNotEmpty() && reviews(activity).adapter != null }
        return activity
    }

    private fun reviews(a: AppDetailsActivity) = a.findViewById<RecyclerView>(R.id.reviews_recycler)
    private fun text(a: AppDetailsActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun button(a: AppDetailsActivity) = a.findViewById<MaterialButton>(R.id.btn_install)

    private fun install(versionCode: Int) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = chess.package_name
            @Suppress("DEPRECATION")
            this.versionCode = versionCode
            longVersionCode = versionCode.toLong()
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = chess.package_name }
        })
    }

    private fun reviewRow(a: AppDetailsActivity, position: Int): View {
        @Suppress("UNCHECKED_CAST")
        val adapter = reviews(a).adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return adapter.createViewHolder(reviews(a), 0).also { adapter.bindViewHolder(it, position) }.itemView
    }

    private fun menu(a: AppDetailsActivity, itemId: Int) {
        a.findViewById<View>(R.id.btn_more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
    }

    @Test
    fun appPageShowsDetailsRatingTranslatedDescriptionAndReviews() {
        LanguageManager.saveLanguage(context, "en")
        val a = open()
        assertEquals("Шахматы", text(a, R.id.app_name))
        assertEquals("Version 1.2.0", text(a, R.id.app_version))
        assertEquals("2.00 MB", text(a, R.id.app_size_badge))
        assertEquals("6+", text(a, R.id.app_age_rating_badge))
        assertEquals("4.5", text(a, R.id.app_rating_text))
        a.findViewById<View>(R.id.app_publisher).performClick()
        assertEquals(1, TestApi.nextStarted()?.getIntExtra("extra_publisher_id", -1))
        a.findViewById<View>(R.id.app_privacy_policy).performClick()
        assertEquals("https://north.example/privacy", TestApi.nextStarted()?.dataString)

        assertEquals(2, reviews(a).adapter?.itemCount)
        val first = reviewRow(a, 0)
        assertEquals("Спасибо!", first.findViewById<TextView>(R.id.reply_text).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.reply_container).visibility)
        val second = reviewRow(a, 1)
        assertEquals("Anonymous", second.findViewById<TextView>(R.id.review_username).text.toString())
        assertEquals("No comment", second.findViewById<TextView>(R.id.review_comment).text.toString())
        assertEquals(View.GONE, second.findViewById<View>(R.id.reply_container).visibility)
    }

    @Test
    fun descriptionIsTranslatedForTheOtherLanguage() {
        LanguageManager.saveLanguage(context, "en")
        val intent = Intent(context, AppDetailsActivity::class.java)
            .putExtra(AppDetailsActivity.EXTRA_APP, chess.copy(description = "Скачать приложение"))
        val a = Robolectric.buildActivity(AppDetailsActivity::class.java, intent).setup().get()
        assertEquals("download application", text(a, R.id.app_description))
    }

    @Test
    fun downloadShowsProgressThenInstallsConfirmsAndOffersOpen() {
        answer("download", """{"success":true,"file_url":"${TestApi.url("/files/chess.apk")}","version_code":12}""")
        val a = open()
        assertEquals("Скачать", button(a).text.toString())
        button(a).performClick()
        waitUntil { calls("download").isNotEmpty() && shadowOf(dm()).requestCount == 1 }
        assertEquals(chess.package_name, calls("download").single().query["package"])
        assertEquals("Загрузка…", button(a).text.toString())
        assertFalse(button(a).isEnabled)

        val request = shadowOf(dm()).getRequest(com.valbedex.appstore.util.AppInstaller.downloadId)
        assertEquals(TestApi.url("/files/chess.apk"), shadowOf(request).uri.toString())
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING)
        shadowOf(request).setTotalSize(1000)
        shadowOf(request).setBytesSoFar(420)
        TestApi.advance(250)
        assertEquals(42, a.findViewById<ProgressBar>(R.id.download_progress).progress)
        assertEquals("42%", text(a, R.id.download_progress_text))

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        TestApi.advance(1000)
        val installIntent = generateSequence { TestApi.nextStarted() }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", installIntent.type)
        assertEquals("content", installIntent.data?.scheme)
        assertEquals("Установить", button(a).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.download_progress_container).visibility)

        install(12)
        TestApi.advance(5100)
        waitUntil { calls("confirm_install").isNotEmpty() }
        assertTrue(calls("confirm_install").single().body.contains("\"package_name\":\"com.north.chess\""))
        waitUntil { button(a).text.toString() == "Открыть" }
    }

    @Test
    fun cancelReturnsToDownloadAndAnOlderInstalledVersionOffersUpdate() {
        answer("download", """{"success":true,"file_url":"${TestApi.url("/files/chess.apk")}","version_code":12}""")
        install(5)
        val a = open()
        assertEquals("Обновить", button(a).text.toString())
        button(a).performClick()
        waitUntil { shadowOf(dm()).requestCount == 1 }
        a.findViewById<View>(R.id.btn_cancel_download).performClick()
        assertEquals(-1L, com.valbedex.appstore.util.AppInstaller.downloadId)
        assertEquals(0, shadowOf(dm()).requestCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.download_progress_container).visibility)
        assertEquals("Скачать", button(a).text.toString())
        assertEquals(a.getString(R.string.download_cancelled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun installedAppOpensAndMenuOffersSystemUninstall() {
        install(12)
        shadowOf(context.packageManager).addActivityIfNotPresent(android.content.ComponentName(chess.package_name, "com.north.chess.Main"))
        shadowOf(context.packageManager).addIntentFilterForActivity(
            android.content.ComponentName(chess.package_name, "com.north.chess.Main"),
            android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val a = open()
        assertEquals("Открыть", button(a).text.toString())
        button(a).performClick()
        assertEquals(chess.package_name, TestApi.nextStarted()?.`package` ?: "")

        shadowOf(context.packageManager).addActivityIfNotPresent(android.content.ComponentName("com.android.packageinstaller", "Uninstall"))
        shadowOf(context.packageManager).addIntentFilterForActivity(
            android.content.ComponentName("com.android.packageinstaller", "Uninstall"),
            android.content.IntentFilter(Intent.ACTION_DELETE).apply { addDataScheme("package"); addCategory(Intent.CATEGORY_DEFAULT) })
        menu(a, R.id.action_delete)
        val delete = TestApi.nextStarted()!!
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:com.north.chess", delete.dataString)
    }

    @Test
    fun reviewNeedsRatingAndSignInThenIsSavedPrefilledAndDeletable() {
        answer("review", """{"success":true}""")
        answer("delete_review", """{"success":true}""")
        val a = open()
        a.findViewById<View>(R.id.btn_submit_review).performClick()
        assertEquals(a.getString(R.string.toast_select_rating), ShadowToast.getTextOfLatestToast())
        a.findViewById<RatingBar>(R.id.review_rating_input).rating = 4f
        a.findViewById<View>(R.id.btn_submit_review).performClick()
        assertEquals(AuthActivity::class.java.name, TestApi.nextStarted()?.component?.className)
        assertTrue(calls("review").isEmpty())

        UserSession.saveUser(context, Gson().fromJson(USER_ANNA, User::class.java))
        val signedIn = open()
        // anna's own review is loaded into the form
        assertEquals(5f, signedIn.findViewById<RatingBar>(R.id.review_rating_input).rating)
        assertEquals("Обновить отзыв", text(signedIn, R.id.btn_submit_review))
        signedIn.findViewById<RatingBar>(R.id.review_rating_input).rating = 4f
        signedIn.findViewById<EditText>(R.id.review_comment_input).setText("Хорошо")
        signedIn.findViewById<View>(R.id.btn_submit_review).performClick()
        waitUntil { calls("review").isNotEmpty() }
        val sent = calls("review").single().body
        assertTrue(sent.contains("\"app_id\":1") && sent.contains("\"user_id\":1") && sent.contains("\"rating\":4") && sent.contains("\"comment\":\"Хорошо\""))

        assertEquals(View.VISIBLE, reviewRow(signedIn, 0).findViewById<View>(R.id.btn_delete_review).visibility)
        assertEquals(View.GONE, reviewRow(signedIn, 1).findViewById<View>(R.id.btn_delete_review).visibility)
        val loads = calls("app").size
        reviewRow(signedIn, 0).findViewById<View>(R.id.btn_delete_review).performClick()
        waitUntil { calls("delete_review").isNotEmpty() && calls("app").size > loads }
        assertTrue(calls("delete_review").single().body.contains("\"user_id\":1"))
    }

    @Test
    fun shareSendsTheAppLinkAndComplaintRefusesEmptyTextThenSendsAnonymously() {
        answer("create_app_complaint", """{"success":true}""")
        val a = open()
        menu(a, R.id.action_share)
        val chooser = TestApi.nextStarted()!!
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://apps.catalog.example/app/com.north.chess"))

        menu(a, R.id.action_complaint)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApi.advance(10)
        assertEquals(a.getString(R.string.complaint_comment_hint), ShadowToast.getTextOfLatestToast())
        assertTrue(calls("create_app_complaint").isEmpty())

        menu(a, R.id.action_complaint)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        TestApi.findEditText(dialog.window!!.decorView)!!.setText("Вирус")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { calls("create_app_complaint").isNotEmpty() && ShadowToast.getTextOfLatestToast() == a.getString(R.string.complaint_success) }
        val sent = Gson().fromJson(calls("create_app_complaint").single().body, Map::class.java)
        assertEquals("com.north.chess", sent["package_name"])
        assertEquals("Шахматы", sent["app_name"])
        assertEquals("Вирус", sent["comment"])
        assertNull(sent["user_id"])
    }

    private fun dm() = context.getSystemService(DownloadManager::class.java)
}
