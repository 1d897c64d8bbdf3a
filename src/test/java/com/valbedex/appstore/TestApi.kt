package com.valbedex.appstore

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One MockWebServer for the whole run: ApiClient reads its base URL once, from the
 * appstore.api.base property set here before any screen touches it. Answers are set per action.
 */
object TestApi {
    class Sent(val action: String, val query: Map<String, String?>, val body: String)

    private val server = MockWebServer()
    val sent = CopyOnWriteArrayList<Sent>()
    private val answers = ConcurrentHashMap<String, String>()
    private val delays = ConcurrentHashMap<String, Long>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val action = url.queryParameter("action") ?: ""
                sent.add(Sent(action, url.queryParameterNames.associateWith { url.queryParameter(it) }, request.body.readUtf8()))
                val body = answers["$action:${url.queryParameter("package")}"] ?: answers[action] ?: """{"success":false,"error":"not answered: $action"}"""
                if (body == DISCONNECT) return MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AT_START)
                // answers after the call has waited, as a network does, so they reach the screens through the main looper
                return MockResponse().setHeader("Content-Type", "application/json").setBody(body)
                    .setHeadersDelay(delays[action] ?: 20, java.util.concurrent.TimeUnit.MILLISECONDS)
            }
        }
        server.start()
        System.setProperty("appstore.api.base", server.url("/api/").toString())
    }

    /** An answer that drops the connection, as a network failure. */
    const val DISCONNECT = "disconnect"

    fun url(path: String) = server.url(path).toString()

    fun reset() {
        sent.clear()
        answers.clear()
        delays.clear()
        // FileProvider keeps its roots JVM-wide, but each test has its own files directory
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** action, or action:package for an answer that depends on the package asked for; a slow one still runs when a screen has gone. */
    fun answer(action: String, json: String, delayMillis: Long = 20) {
        answers[action] = json
        delays[action] = delayMillis
    }

    fun calls(action: String) = sent.filter { it.action == action }

    /** Runs the main looper until the condition holds: network answers arrive on other threads. */
    fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun nextStarted(): android.content.Intent? =
        shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

    /**
     * Starts WorkManager as the manifest's startup provider does on a phone (Robolectric starts no
     * provider), after dropping the instances an earlier test left in this JVM.
     */
    fun startWorkManager() {
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        androidx.startup.AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        org.robolectric.Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.valbedex.appstore.androidx-startup")
    }

    /** Waits for the next started screen of this class, skipping others started before it. */
    fun waitForStart(cls: Class<*>): android.content.Intent {
        var found: android.content.Intent? = null
        waitUntil {
            found = generateSequence { nextStarted() }.firstOrNull { it.component?.className == cls.name }
            found != null
        }
        return found!!
    }

    fun findEditText(v: android.view.View): android.widget.EditText? = when (v) {
        is android.widget.EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEditText(v.getChildAt(it)) }
        else -> null
    }

    /** Taps the link that covers [word] in a text view. */
    fun tapLink(view: android.widget.TextView, word: String) {
        val text = view.text as android.text.Spanned
        val at = text.indexOf(word)
        text.getSpans(at, at + word.length, android.text.style.ClickableSpan::class.java).single().onClick(view)
    }

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    const val APP_CHESS = """{"id":1,"name":"Шахматы","package_name":"com.north.chess","description":"Шахматы с компьютером","version":"1.2.0","version_code":12,"file_url":"","file_size":2097152,"icon_url":null,"category":"Игры","publisher":"Северные Игры","publisher_id":1,"privacy_policy_url":"https://north.example/privacy","downloads_count":150,"rating":4.5,"age_rating":"6+"}"""
    const val APP_NOTES = """{"id":3,"name":"Notes","package_name":"com.toolforge.notes","description":"Simple notes","version":"2.1","version_code":21,"file_url":"","file_size":1024,"icon_url":null,"category":"Утилиты","publisher":"Tool Forge","publisher_id":2,"downloads_count":40,"rating":0.0}"""
    const val USER_ANNA = """{"id":1,"username":"anna","email":"anna@example.org","birth_date":"1990-05-17","two_factor_enabled":false,"yandex_linked":false}"""
}
