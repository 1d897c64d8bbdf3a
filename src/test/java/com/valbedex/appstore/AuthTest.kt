/*
 * Drives the sign-in screen through Robolectric against canned server replies set with answer,
 * then checks what was sent, using calls, and what ended up in UserSession. Each test resets that
 * fake server, builds AuthActivity or DeepLinkActivity, types into fields and clicks. It uses
 * waitUntil because replies arrive asynchronously. The tests cover sign-in with a second-factor
 * code, a refused password, registration checks, password reset by link, the external sign-in
 * callbacks, and the offline screen's retry. Most flows tick the terms checkbox before pressing
 * the main button.
 */
package com.valbedex.appstore

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.valbedex.appstore.TestApi.DISCONNECT
import com.valbedex.appstore.TestApi.USER_ANNA
import com.valbedex.appstore.TestApi.answer
import com.valbedex.appstore.TestApi.calls
import com.valbedex.appstore.TestApi.waitUntil
import com.valbedex.appstore.data.model.User
import com.valbedex.appstore.util.DeviceIdHelper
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
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthTest {

    /**
     * Read through a getter, so each use fetches the application context of the current
     * Robolectric run.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Clears replies and recorded calls left by an earlier test, so counts such as
     * calls("login").size cover only this test's requests.
     */
    @Before
    fun setUp() = TestApi.reset()

    /**
     * setup() takes the activity through create, start and resume. Passing an intent lets a test
     * open the screen in the mode a link selects, as the reset test does.
     */
    private fun auth(intent: Intent? = null) = Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
    private fun AuthActivity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    private fun AuthActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun AuthActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Parses the JSON body of the index-th recorded request for an action, in the order sent. Gson
     * reads an untyped object as a map, so numbers would come back as Double; only string fields
     * are compared here.
     */
    private fun body(action: String, index: Int = 0) = Gson().fromJson(calls(action)[index].body, Map::class.java)

    @Test
    fun signInAsksForTheCodeOnlyWhenTheServerRequiresItAndSavesTheSession() {
        // The first reply demands a code and carries no user, so the screen must stay open and
        // switch to the code step.
        answer("login", """{"success":true,"2fa_required":true}""")
        val a = auth()
        a.type(R.id.email_input, "anna@example.org")
        a.type(R.id.password_input, "secret123")
        a.findViewById<CheckBox>(R.id.terms_checkbox).isChecked = true
        assertFalse(a.shown(R.id.layout_auth_2fa))
        a.click(R.id.btn_login)
        waitUntil { a.shown(R.id.layout_auth_2fa) }
        // The first request goes out with no 2fa_code key at all, not with an empty one.
        assertNull(body("login")["2fa_code"])
        // The instructions text holds a link whose visible words are the authenticator app's name.
        // Tapping it must start a view intent for that app's store page.
        TestApi.tapLink(a.findViewById(R.id.tv_2fa_login_instructions), a.getString(R.string.auth_2fa_app_name))
        assertEquals("https://apps.vendor.example/app/com.vlines.vlpasswords", TestApi.nextStarted()?.dataString)
        // While the code is being asked for, the container holding the email field is hidden.
        assertFalse((a.findViewById<View>(R.id.email_input).parent as View).visibility == View.VISIBLE)

        // A three-digit code is refused on the device: a toast appears and the request count stays
        // at one, so the server never sees it.
        a.type(R.id.input_auth_2fa_code, "123")
        a.click(R.id.btn_login)
        assertEquals(a.getString(R.string.toast_2fa_code_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals(1, calls("login").size)

        // Replaces the login reply, so the next request gets a user back.
        answer("login", """{"success":true,"user":$USER_ANNA}""")
        a.type(R.id.input_auth_2fa_code, "654321")
        a.click(R.id.btn_login)
        waitUntil { a.isFinishing }
        // Index 1 is the second request. It carries the six-digit code and the same device id that
        // DeviceIdHelper produces.
        assertEquals("654321", body("login", 1)["2fa_code"])
        assertEquals(DeviceIdHelper.getDeviceId(context), body("login", 1)["device_id"])
        // The user object from the reply is stored, so the session outlives the finished activity.
        assertEquals("anna", UserSession.getUser(context)?.username)
    }

    @Test
    fun wrongPasswordShowsTheServerErrorAndKeepsNoSession() {
        // The server's error text is expected word for word in the toast.
        answer("login", """{"success":false,"error":"Invalid email or password"}""")
        val a = auth()
        a.type(R.id.email_input, "anna@example.org")
        a.type(R.id.password_input, "bad")
        a.findViewById<CheckBox>(R.id.terms_checkbox).isChecked = true
        a.click(R.id.btn_login)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid email or password" }
        assertFalse(UserSession.isLoggedIn(context))
        // A failed sign-in keeps the screen open for another try.
        assertFalse(a.isFinishing)
    }

    @Test
    fun registrationChecksItsFieldsUsesThePickedDateAndSendsTheServerFormat() {
        answer("register", """{"success":true,"user_id":2}""")
        val a = auth()
        // switch_mode flips the screen to registration, which adds the username and birth date
        // fields.
        a.click(R.id.switch_mode)
        assertTrue(a.shown(R.id.username_layout) && a.shown(R.id.birth_date_layout))
        a.type(R.id.username_input, "bob")
        a.type(R.id.email_input, "bob@example.org")
        a.click(R.id.birth_date_input)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, so (2001, 2, 5) is the fifth of March. It is shown as
        // 05-03-2001, day first, and sent as 2001-03-05.
        picker.updateDate(2001, 2, 5)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // Lets work posted by the picker's button run before the field is read.
        TestApi.advance(10)
        assertEquals("05-03-2001", a.findViewById<EditText>(R.id.birth_date_input).text.toString())

        // The checks run in this order. A mismatch between pass1234 and pass12345 is caught first,
        // then five-character passwords as too short, then the unticked terms. pass1234, with
        // eight characters, passes the length check.
        a.type(R.id.password_input, "pass1234")
        a.type(R.id.confirm_password_input, "pass12345")
        a.click(R.id.btn_login)
        assertEquals(a.getString(R.string.toast_passwords_do_not_match), ShadowToast.getTextOfLatestToast())
        a.type(R.id.password_input, "short")
        a.type(R.id.confirm_password_input, "short")
        a.click(R.id.btn_login)
        assertEquals(a.getString(R.string.toast_password_short), ShadowToast.getTextOfLatestToast())
        a.type(R.id.password_input, "pass1234")
        a.type(R.id.confirm_password_input, "pass1234")
        a.click(R.id.btn_login)
        assertEquals(a.getString(R.string.toast_terms_required), ShadowToast.getTextOfLatestToast())
        // None of the refused attempts reached the server.
        assertTrue(calls("register").isEmpty())

        a.findViewById<CheckBox>(R.id.terms_checkbox).isChecked = true
        a.click(R.id.btn_login)
        // Success is signalled by a toast, and afterwards the screen is back in sign-in mode, as
        // the title check below shows.
        waitUntil { calls("register").isNotEmpty() && ShadowToast.getTextOfLatestToast() == a.getString(R.string.toast_register_success) }
        val sent = body("register")
        assertEquals("2001-03-05", sent["birth_date"])
        assertEquals("bob", sent["username"])
        assertEquals("pass1234", sent["password"])
        assertEquals(a.getString(R.string.auth_title_sign_in), a.findViewById<TextView>(R.id.auth_title).text.toString())
    }

    @Test
    fun forgotPasswordRequestsTheLinkAndTheResetLinkSetsTheNewPassword() {
        answer("request_password_reset", """{"success":true}""")
        answer("reset_password", """{"success":true}""")
        val a = auth()
        // forgot_password switches the main button to requesting a reset link, which needs only
        // the email.
        a.click(R.id.forgot_password)
        a.type(R.id.email_input, "anna@example.org")
        a.findViewById<CheckBox>(R.id.terms_checkbox).isChecked = true
        a.click(R.id.btn_login)
        waitUntil { calls("request_password_reset").isNotEmpty() && ShadowToast.getTextOfLatestToast() == a.getString(R.string.auth_reset_link_sent) }
        assertEquals("anna@example.org", body("request_password_reset")["email"])

        // A reset link carries a mode and a token. DeepLinkActivity finishes at once and starts
        // AuthActivity, and that started intent is fed to auth so the screen opens in reset mode.
        val link = Robolectric.buildActivity(DeepLinkActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://?mode=reset_password&token=tok42"))).setup().get()
        assertTrue(link.isFinishing)
        val resetIntent = TestApi.nextStarted()!!
        assertEquals(AuthActivity::class.java.name, resetIntent.component?.className)
        val reset = auth(resetIntent)
        // Reset mode shows the confirmation field.
        assertTrue(reset.shown(R.id.confirm_password_layout))
        reset.type(R.id.password_input, "newpass1")
        reset.type(R.id.confirm_password_input, "newpass1")
        reset.findViewById<CheckBox>(R.id.terms_checkbox).isChecked = true
        reset.click(R.id.btn_login)
        waitUntil { calls("reset_password").isNotEmpty() }
        // Comparing whole maps also proves the body carries nothing but the token and the new
        // password.
        assertEquals(mapOf("token" to "tok42", "password" to "newpass1"), body("reset_password"))
    }

    @Test
    fun externalSignInOpensTheSiteAndItsCallbacksSignInLinkAndDelete() {
        val a = auth()
        a.findViewById<CheckBox>(R.id.terms_checkbox).isChecked = true
        // The external sign-in button opens a browser view intent on the site's redirect page,
        // tagged with from_app=1 and this device's id.
        a.click(R.id.btn_yandex_login)
        val browser = TestApi.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("/auth_yandex_redirect.php", browser.data?.path)
        assertEquals("1", browser.data?.getQueryParameter("from_app"))
        assertEquals(DeviceIdHelper.getDeviceId(context), browser.data?.getQueryParameter("device_id"))

        answer("get_user_by_yandex_token", """{"success":true,"user":$USER_ANNA}""")
        // The site's callback returns as a link with a token. The token is sent to the server as
        // app_token, and the returned user is stored before MainActivity starts.
        val signIn = Robolectric.buildActivity(DeepLinkActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("://app?yandex_token=yt1"))).setup().get()
        waitUntil { signIn.isFinishing }
        assertEquals("yt1", body("get_user_by_yandex_token")["app_token"])
        assertEquals("anna", UserSession.getUser(context)?.username)
        assertEquals(MainActivity::class.java.name, TestApi.nextStarted()?.component?.className)

        // Builds a profile reply from USER_ANNA with yandex_linked flipped to true by text
        // replacement, which needs that exact false field in the fixture.
        answer("user_profile", """{"success":true,"user":${USER_ANNA.replace("\"yandex_linked\":false", "\"yandex_linked\":true")}}""")
        // The link-confirmed callback fetches the profile again and stores the updated user.
        val linked = Robolectric.buildActivity(DeepLinkActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("://app?yandex_link_ok=1"))).setup().get()
        waitUntil { linked.isFinishing }
        assertEquals(true, UserSession.getUser(context)?.yandex_linked)

        // The account-deleted callback clears the session synchronously, since the session is
        // checked right after setup without waiting.
        val deleted = Robolectric.buildActivity(DeepLinkActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("://app?account_deleted=1"))).setup().get()
        assertTrue(deleted.isFinishing)
        assertFalse(UserSession.isLoggedIn(context))
    }

    @Test
    fun networkFailureOpensOfflineScreenWhoseRetryRepeatsTheSignIn() {
        // DISCONNECT makes the login request fail as a network error instead of returning a body.
        answer("login", DISCONNECT)
        // The controller is kept so the sign-in screen can later be paused and resumed.
        val controller = Robolectric.buildActivity(AuthActivity::class.java).setup()
        val a = controller.get()
        a.type(R.id.email_input, "anna@example.org")
        a.type(R.id.password_input, "secret123")
        a.findViewById<CheckBox>(R.id.terms_checkbox).isChecked = true
        a.click(R.id.btn_login)
        // A network failure makes the sign-in screen start NoInternetActivity for a result, with
        // request code 1001.
        waitUntil { shadowOf(a).peekNextStartedActivityForResult() != null }
        val offline = shadowOf(a).nextStartedActivityForResult
        assertEquals(NoInternetActivity::class.java.name, offline.intent.component?.className)
        assertEquals(1001, offline.requestCode)

        val screen = Robolectric.buildActivity(NoInternetActivity::class.java, offline.intent).setup().get()
        // Keeps the real active network so it can be restored after a disconnected wifi link is
        // simulated for the first retry.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        @Suppress("DEPRECATION")
        val active = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED))
        // The retry control is found as the first Button directly inside the root layout's first
        // child, so this lookup depends on that layout shape.
        val retry = (screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup)
            .let { group -> (0 until group.childCount).map { group.getChildAt(it) }.first { it is android.widget.Button } }
        retry.performClick()
        // With no connection, retry only shows a toast and the offline screen stays.
        assertEquals(screen.getString(R.string.no_internet_still_offline), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        // With the network restored and a successful reply queued, retry closes the screen and
        // leaves should_retry_auth set in appstore_prefs.
        shadowOf(cm).setActiveNetworkInfo(active)
        answer("login", """{"success":true,"user":$USER_ANNA}""")
        retry.performClick()
        assertTrue(screen.isFinishing)
        assertTrue(context.getSharedPreferences("appstore_prefs", 0).getBoolean("should_retry_auth", false))
        // Back on the sign-in screen: its result arrives, then it resumes; one retry in all
        shadowOf(a).receiveResult(offline.intent, shadowOf(screen).resultCode, null)
        // Delivering the result and then resuming mirrors a return to the sign-in screen. Two
        // login calls in total, the failed one and one repeat, show the sign-in is repeated once
        // although both a result and a resume arrive.
        controller.pause().resume()
        waitUntil { UserSession.isLoggedIn(context) }
        assertEquals(2, calls("login").size)
    }
}
