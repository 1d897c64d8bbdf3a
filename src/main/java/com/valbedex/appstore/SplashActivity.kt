/*
 * Shows a full-screen WebView splash page and then opens MainActivity. onCreate applies the saved
 * theme and always loads the built-in HTML page first. If the network check passes, it also
 * requests HTML from the API and loads that over the built-in page. Each page that finishes
 * loading calls scheduleTransitionToMain, which cancels any pending transition and starts a new
 * 3-second timer, so the last page to finish decides when MainActivity opens. The handler and
 * goToMainRunnable are shared by scheduling and onDestroy, which removes whatever transition is
 * still pending.
 */
package com.valbedex.appstore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.util.LanguageManager
import com.valbedex.appstore.util.NetworkUtils
import com.valbedex.appstore.util.ThemeManager

import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {
    /**
     * The Handler is bound to the main looper, so the delayed transition runs on the UI thread.
     * The same instance has to be used for removeCallbacks, or cancelling would not find the
     * posted runnable.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the single pending transition so it can be cancelled or replaced. It stays null until
     * the first page finishes loading.
     */
    private var goToMainRunnable: Runnable? = null

    companion object {
        /**
         * The delay in milliseconds is counted from each onPageFinished, not from onCreate. For
         * example, if the built-in page finishes at 0.2 s and the remote page at 1.5 s,
         * MainActivity opens at 4.5 s.
         */
        private const val SPLASH_DELAY = 3000L

        /**
         * Opens the splash from any Context, including one that is not an Activity.
         */
        fun start(context: Context) {
            val intent = Intent(context, SplashActivity::class.java)
            // Starting an activity from a non-Activity context, such as an application or service,
            // requires FLAG_ACTIVITY_NEW_TASK because there is no existing task to join. An
            // Activity context already has a task, so the flag is skipped.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Применяем сохраненную тему
        ThemeManager.applySavedTheme(this)

        // The WebView is created in code rather than inflated from a layout, and it only becomes
        // the content view at the end of onCreate.
        val webView = WebView(this).apply {
            // JavaScript must be on because the built-in page creates its floating dots and lines
            // from script.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true

            webViewClient = object : WebViewClient() {
                // This callback can fire once for the built-in page and again for the remote page.
                // Repeated calls are harmless because scheduling replaces any earlier pending
                // transition.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Планируем переход в MainActivity после завершения загрузки страницы
                    scheduleTransitionToMain()
                }
            }
        }

        // Локальный HTML сплэш-скрин как fallback - загружаем сразу
        val fallbackHTML = getFallbackSplashHTML()

        // Проверяем наличие интернета
        val hasInternet = NetworkUtils.isInternetAvailable(this)

        // Всегда сначала показываем локальный сплэш-скрин
        webView.loadDataWithBaseURL(null, fallbackHTML, "text/html", "UTF-8", null)

        // Если есть интернет - пытаемся загрузить удаленный сплэш-скрин
        if (hasInternet) {
            // lifecycleScope runs on the main dispatcher, so the WebView call after the response
            // happens on the UI thread. The coroutine is cancelled when the activity is destroyed,
            // so a late response never reaches a destroyed WebView.
            lifecycleScope.launch {
                try {
                    // Any exception from the request, such as a network or parsing failure, goes
                    // to the catch block and leaves the built-in page on screen.
                    val response = ApiClient.service.getSplashScreen()
                    // Both the HTTP status and the body's own success flag must pass. A null body
                    // makes the `== true` comparison false.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val htmlContent = response.body()?.htmlContent
                        // Null or blank content keeps the built-in page. Loading remote content
                        // triggers onPageFinished again, which restarts the 3-second countdown.
                        if (!htmlContent.isNullOrBlank()) {
                            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null)
                        }
                    }
                } catch (e: Exception) {
                    // After a failure, the transition already scheduled when the built-in page
                    // finished still fires, so the app still moves on to MainActivity.
                    Log.e("SplashActivity", "Error loading splash screen", e)
                    // Оставляем локальный сплэш-скрин
                }
            }
        }

        // The loads are started before the view is attached; the WebView renders once it is set as
        // the content view.
        setContentView(webView)
    }

    /**
     * Cancels any earlier pending transition before posting a new one. This ensures only one
     * transition is ever pending, and it is the one from the most recent page load.
     */
    private fun scheduleTransitionToMain() {
        // Отменяем предыдущий запланированный переход если есть
        goToMainRunnable?.let { handler.removeCallbacks(it) }

        goToMainRunnable = Runnable {
            // Skips the transition if the activity is already finishing, for example after the
            // user pressed back during the splash.
            if (!isFinishing) {
                startActivity(Intent(this, MainActivity::class.java))
                // finish() removes the splash from the back stack, so pressing back in
                // MainActivity does not return here.
                finish()
            }
        }

        // goToMainRunnable is non-null at this point because it was assigned on the statement just
        // above.
        handler.postDelayed(goToMainRunnable!!, SPLASH_DELAY)
    }

    override fun onDestroy() {
        // Removes the pending runnable so the main-thread handler no longer holds this activity
        // and cannot start MainActivity after it is destroyed.
        goToMainRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroy()
    }

    /**
     * Runs before onCreate, so LanguageManager's context applies to every resource lookup the
     * activity makes. A null newBase is passed through unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { LanguageManager.updateContext(it) })
    }

    private fun getFallbackSplashHTML(): String {
        return """
<!DOCTYPE html>
<html lang="ru">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>ValbedexAPPS MARKET</title>
    <style>
        * {
            margin: 0;
            padding: 0;
            box-sizing: border-box;
        }
        
        body {
            width: 100vw;
            height: 100vh;
            overflow: hidden;
            background: linear-gradient(135deg, #1a237e 0%, #283593 50%, #3949ab 100%);
            display: flex;
            flex-direction: column;
            justify-content: center;
            align-items: center;
            position: relative;
            font-family: 'Arial', sans-serif;
        }
        
        .content {
            position: relative;
            z-index: 10;
            text-align: center;
            color: white;
        }
        
        .loader-container {
            width: 120px;
            height: 120px;
            margin: 0 auto 40px;
            position: relative;
        }
        
        .loader {
            width: 100%;
            height: 100%;
            border: 4px solid transparent;
            border-top: 4px solid #64b5f6;
            border-right: 4px solid #64b5f6;
            border-radius: 50%;
            animation: rotate 2s linear infinite;
        }
        
        .loader-inner {
            position: absolute;
            top: 20px;
            left: 20px;
            width: 80px;
            height: 80px;
            border: 4px solid transparent;
            border-bottom: 4px solid #bbdefb;
            border-left: 4px solid #bbdefb;
            border-radius: 50%;
            animation: rotateReverse 1.5s linear infinite;
        }
        
        .loader-core {
            position: absolute;
            top: 40px;
            left: 40px;
            width: 40px;
            height: 40px;
            border: 4px solid transparent;
            border-top: 4px solid #ffffff;
            border-right: 4px solid #ffffff;
            border-radius: 50%;
            animation: rotate 1s linear infinite;
        }
        
        @keyframes rotate {
            0% {
                transform: rotate(0deg);
            }
            100% {
                transform: rotate(360deg);
            }
        }
        
        @keyframes rotateReverse {
            0% {
                transform: rotate(0deg);
            }
            100% {
                transform: rotate(-360deg);
            }
        }
        
        .main-title {
            font-size: 3.5em;
            font-weight: bold;
            text-shadow: 3px 3px 6px rgba(0, 0, 0, 0.4);
            margin-bottom: 20px;
            animation: slideIn 1s ease-out;
            background: linear-gradient(90deg, #ffffff, #e3f2fd);
            -webkit-background-clip: text;
            -webkit-text-fill-color: transparent;
            background-clip: text;
            letter-spacing: 1px;
        }
        
        .subtitle {
            font-size: 1.3em;
            text-shadow: 1px 1px 3px rgba(0, 0, 0, 0.3);
            opacity: 0.8;
            animation: fadeIn 1.5s ease-in;
            color: #bbdefb;
            font-weight: 300;
            letter-spacing: 0.5px;
        }
        
        @keyframes slideIn {
            from {
                opacity: 0;
                transform: translateY(-40px);
            }
            to {
                opacity: 1;
                transform: translateY(0);
            }
        }
        
        @keyframes fadeIn {
            from {
                opacity: 0;
                transform: translateY(20px);
            }
            to {
                opacity: 0.8;
                transform: translateY(0);
            }
        }
        
        .tech-elements {
            position: absolute;
            width: 100%;
            height: 100%;
            pointer-events: none;
        }
        
        .tech-dot {
            position: absolute;
            width: 4px;
            height: 4px;
            background-color: rgba(100, 150, 255, 0.6);
            border-radius: 50%;
            animation: float 8s linear infinite;
        }
        
        @keyframes float {
            0% {
                transform: translateY(100vh) translateX(0);
                opacity: 0;
            }
            10% {
                opacity: 0.7;
            }
            90% {
                opacity: 0.7;
            }
            100% {
                transform: translateY(-100px) translateX(20px);
                opacity: 0;
            }
        }
        
        .circuit-line {
            position: absolute;
            height: 2px;
            background: linear-gradient(90deg, transparent, rgba(100, 150, 255, 0.8), transparent);
            animation: circuitFlow 3s linear infinite;
        }
        
        @keyframes circuitFlow {
            0% {
                background-position: -100% 0;
            }
            100% {
                background-position: 200% 0;
            }
        }
    </style>
</head>
<body>
    <div class="tech-elements" id="techElements"></div>
    
    <div class="content">
        <div class="loader-container">
            <div class="loader"></div>
            <div class="loader-inner"></div>
            <div class="loader-core"></div>
        </div>
        <div class="main-title">Киоск</div>
        <div class="subtitle">Когда нужно просто скачать</div>
    </div>
    
    <script>
        function createTechDot() {
            const container = document.getElementById('techElements');
            const dot = document.createElement('div');
            dot.className = 'tech-dot';
            
            const startX = Math.random() * 100;
            const duration = Math.random() * 6 + 4;
            const size = Math.random() * 3 + 2;
            
            dot.style.left = startX + '%';
            dot.style.animationDuration = duration + 's';
            dot.style.animationDelay = Math.random() * 2 + 's';
            dot.style.width = size + 'px';
            dot.style.height = size + 'px';
            dot.style.opacity = Math.random() * 0.4 + 0.3;
            dot.style.backgroundColor = 'rgba(' + (Math.random() * 100 + 100) + ', ' + (Math.random() * 100 + 150) + ', 255, 0.6)';
            
            container.appendChild(dot);
            
            setTimeout(function() {
                dot.remove();
            }, (duration + 2) * 1000);
        }
        
        function createCircuitLine() {
            const container = document.getElementById('techElements');
            const line = document.createElement('div');
            line.className = 'circuit-line';
            
            const isHorizontal = Math.random() > 0.5;
            const position = Math.random() * 100;
            const length = Math.random() * 30 + 10;
            
            if (isHorizontal) {
                line.style.width = length + '%';
                line.style.height = '2px';
                line.style.top = position + '%';
                line.style.left = (Math.random() * 70) + '%';
            } else {
                line.style.height = length + '%';
                line.style.width = '2px';
                line.style.left = position + '%';
                line.style.top = (Math.random() * 70) + '%';
            }
            
            line.style.animationDelay = Math.random() * 3 + 's';
            
            container.appendChild(line);
            
            setTimeout(function() {
                line.remove();
            }, 5000);
        }
        
        setInterval(createTechDot, 300);
        setInterval(createCircuitLine, 2000);
        
        for (var i = 0; i < 20; i++) {
            (function(j) {
                setTimeout(function() { createTechDot(); }, j * 150);
            })(i);
        }
        
        for (var i = 0; i < 5; i++) {
            (function(j) {
                setTimeout(function() { createCircuitLine(); }, j * 400);
            })(i);
        }
    </script>
</body>
</html>
        """.trimIndent()
    }
}
