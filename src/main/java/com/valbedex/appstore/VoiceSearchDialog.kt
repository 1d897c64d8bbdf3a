/*
 * Shows a full-screen dialog whose only content is a WebView running an inline page that does
 * speech recognition through the Web Speech API, with labels in Russian when the saved language is
 * "ru" and in English otherwise. When the dialog is created, the fragment checks the RECORD_AUDIO
 * permission and either does nothing, shows a rationale, or launches the system request. When the
 * page hears a final, non-blank transcript, it calls the JavaScript bridge, which hands the text
 * to the listener on the UI thread and closes the dialog. The WebView is kept in a field so that
 * onDestroyView can destroy it. Callers should set the listener before a result can arrive,
 * because the bridge reads it at call time.
 */
package com.valbedex.appstore

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.valbedex.appstore.util.LanguageManager

class VoiceSearchDialog : DialogFragment() {

    /**
     * Read only when the bridge delivers a result; if it is still null at that moment, the text is
     * dropped but the dialog is still dismissed.
     */
    private var onResultListener: ((String) -> Unit)? = null

    /** The dialog's page, destroyed with the dialog's view. */
    private var webView: WebView? = null

    /**
     * Registered as a property initializer because AndroidX requires launchers to be registered
     * before the fragment is created. A grant only logs, so the user then taps the page's button
     * to start; a denial shows the settings prompt.
     */
    private val microphonePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            Log.d("VoiceSearchDialog", "Microphone permission granted")
        } else {
            Log.d("VoiceSearchDialog", "Microphone permission denied")
            showPermissionDeniedMessage()
        }
    }

    /**
     * Three outcomes in priority order: already granted does nothing, a rationale-worthy state
     * asks through an explanation dialog first, and anything else goes straight to the system
     * prompt.
     */
    private fun requestMicrophonePermission() {
        when {
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED -> {
                // Разрешение уже предоставлено
            }
            // True after an earlier denial that the system still allows asking about again, so the
            // user sees why before the prompt reappears.
            shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) -> {
                // Показываем объяснение и запрашиваем разрешение
                showPermissionRationale()
            }
            else -> {
                // Запрашиваем разрешение напрямую
                microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    /**
     * OK re-launches the system permission request rather than opening settings; Cancel dismisses
     * the whole voice-search dialog, not just this alert.
     */
    private fun showPermissionRationale() {
        val currentLanguage = LanguageManager.getSavedLanguage(requireContext())
        // Any saved value other than "ru" falls to the English text.
        val message = if (currentLanguage == "ru") {
            "Приложению нужно разрешение на микрофон для голосового ввода. Разрешите доступ в настройках приложения."
        } else {
            "The app needs microphone permission for voice input. Please allow access in app settings."
        }

        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.permission_required))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                dismiss()
            }
            .show()
    }

    /**
     * Shown only from the launcher callback after a denial. OK opens this app's system settings
     * page and leaves the voice dialog open behind it; Cancel closes the voice dialog.
     */
    private fun showPermissionDeniedMessage() {
        val currentLanguage = LanguageManager.getSavedLanguage(requireContext())
        val message = if (currentLanguage == "ru") {
            "Разрешение на микрофон отклонено. Включите его в настройках приложения, чтобы использовать голосовой ввод."
        } else {
            "Microphone permission denied. Enable it in app settings to use voice input."
        }

        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.permission_denied))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // Открываем настройки приложения
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // Builds a "package:<name>" URI, which is the form the application-details
                // settings screen expects to identify the app.
                intent.data = Uri.fromParts("package", requireContext().packageName, null)
                startActivity(intent)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                dismiss()
            }
            .show()
    }

    /**
     * Builds a plain Dialog rather than an AlertDialog, so the WebView fills the whole window with
     * no title or buttons.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.setContentView(createWebView())
        // The window is sized after the content is set; a null window simply skips sizing.
        dialog.window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        )
        
        // Запрашиваем разрешение на микрофон перед открытием диалога
        requestMicrophonePermission()
        
        // The permission request was issued before returning, so the page loads while the system
        // prompt is on screen.
        return dialog
    }

    /**
     * Runs after super, then clears the field so nothing later touches a destroyed WebView; a
     * recreated dialog builds a fresh one through createWebView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        webView?.destroy()
        webView = null
    }

    /**
     * Stores the new view in the field before configuring it, so onDestroyView can release it even
     * if loading never finishes.
     */
    private fun createWebView(): WebView {
        val webView = WebView(requireContext())
        this.webView = webView
        webView.settings.apply {
            // JavaScript is required for the whole page, since recognition, DOM updates and the
            // bridge call are all script.
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets media start without a tap being counted as a gesture by the WebView.
            mediaPlaybackRequiresUserGesture = false
            @Suppress("DEPRECATION")
            setAllowUniversalAccessFromFileURLs(true)
            @Suppress("DEPRECATION")
            setAllowFileAccessFromFileURLs(true)
        }

        // Read once here and baked into both the HTML text and the recognizer's language tag, so a
        // language change applies only to a newly created dialog.
        val currentLanguage = LanguageManager.getSavedLanguage(requireContext())
        val tapToStartText = if (currentLanguage == "ru") {
            "Нажмите для начала записи"
        } else {
            "Tap to start recording"
        }

        // Kotlin templates are interpolated into single-quoted JavaScript literals, so none of the
        // inserted texts may contain a single quote. In the script, onresult joins every result
        // from resultIndex onward, shows interim text live, and only when some result is final and
        // the joined text is non-blank sends the trimmed text to AndroidInterface.onResult. For
        // example, a single final result " open maps " sends "open maps". continuous is false, so
        // each tap yields at most one utterance.
        val html = """
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <style>
        * {
            margin: 0;
            padding: 0;
            box-sizing: border-box;
        }
        body {
            width: 100vw;
            height: 100vh;
            background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
            display: flex;
            flex-direction: column;
            justify-content: center;
            align-items: center;
            font-family: 'Arial', sans-serif;
            color: white;
        }
        .container {
            text-align: center;
            padding: 20px;
        }
        .mic-button {
            width: 120px;
            height: 120px;
            border-radius: 50%;
            background: rgba(255, 255, 255, 0.3);
            backdrop-filter: blur(10px);
            border: 3px solid rgba(255, 255, 255, 0.5);
            display: flex;
            align-items: center;
            justify-content: center;
            margin: 20px auto;
            cursor: pointer;
            transition: all 0.3s;
        }
        .mic-button:hover {
            transform: scale(1.1);
            background: rgba(255, 255, 255, 0.4);
        }
        .mic-button.recording {
            background: rgba(255, 0, 0, 0.5);
            animation: pulse 1s infinite;
        }
        @keyframes pulse {
            0%, 100% { transform: scale(1); }
            50% { transform: scale(1.1); }
        }
        .mic-icon {
            font-size: 48px;
        }
        .status {
            margin-top: 20px;
            font-size: 18px;
            opacity: 0.9;
        }
        .result {
            margin-top: 20px;
            padding: 15px;
            background: rgba(255, 255, 255, 0.2);
            backdrop-filter: blur(10px);
            border-radius: 10px;
            max-width: 90%;
            word-wrap: break-word;
        }
        .error {
            color: #ff6b6b;
            margin-top: 20px;
        }
    </style>
</head>
<body>
    <div class="container">
        <div id="micButton" class="mic-button" onclick="toggleRecognition()">
            <div class="mic-icon">🎤</div>
        </div>
        <div id="status" class="status">$tapToStartText</div>
        <div id="result" class="result" style="display: none;"></div>
        <div id="error" class="error" style="display: none;"></div>
    </div>
    
    <script>
        let recognition = null;
        let isRecording = false;
        
        // Проверяем поддержку Web Speech API
        if ('webkitSpeechRecognition' in window || 'SpeechRecognition' in window) {
            const SpeechRecognition = window.SpeechRecognition || window.webkitSpeechRecognition;
            recognition = new SpeechRecognition();
            // One language tag: the app's language
            recognition.lang = '${if (currentLanguage == "ru") "ru-RU" else "en-US"}';
            recognition.continuous = false;
            recognition.interimResults = true; // Включаем промежуточные результаты для лучшего распознавания
            
            const tapToStartText = '$tapToStartText';
            const listeningText = '${if (currentLanguage == "ru") "Слушаю..." else "Listening..."}';
            const recognizedText = '${if (currentLanguage == "ru") "Распознано" else "Recognized"}';
            const errorTextPrefix = '${if (currentLanguage == "ru") "Ошибка: " else "Error: "}';
            const recognitionErrorText = '${if (currentLanguage == "ru") "Ошибка распознавания" else "Recognition error"}';
            
            recognition.onstart = function() {
                isRecording = true;
                document.getElementById('micButton').classList.add('recording');
                document.getElementById('status').textContent = listeningText;
                document.getElementById('error').style.display = 'none';
            };
            
            recognition.onresult = function(event) {
                // Получаем финальный результат (не промежуточный)
                let finalTranscript = '';
                let hasFinal = false;
                
                for (let i = event.resultIndex; i < event.results.length; i++) {
                    const transcript = event.results[i][0].transcript;
                    if (event.results[i].isFinal) {
                        finalTranscript += transcript;
                        hasFinal = true;
                    } else {
                        // Показываем промежуточные результаты в реальном времени
                        finalTranscript += transcript;
                        document.getElementById('result').textContent = finalTranscript;
                        document.getElementById('result').style.display = 'block';
                        document.getElementById('status').textContent = listeningText + '...';
                    }
                }
                
                // Если есть финальный результат, отправляем его
                if (hasFinal && finalTranscript.trim()) {
                    document.getElementById('result').textContent = finalTranscript.trim();
                    document.getElementById('result').style.display = 'block';
                    document.getElementById('status').textContent = recognizedText;
                    
                    // Отправляем результат в Android
                    if (window.AndroidInterface) {
                        window.AndroidInterface.onResult(finalTranscript.trim());
                    }
                }
            };
            
            recognition.onerror = function(event) {
                isRecording = false;
                document.getElementById('micButton').classList.remove('recording');
                document.getElementById('error').textContent = errorTextPrefix + event.error;
                document.getElementById('error').style.display = 'block';
                document.getElementById('status').textContent = recognitionErrorText;
            };
            
            recognition.onend = function() {
                isRecording = false;
                document.getElementById('micButton').classList.remove('recording');
                if (!document.getElementById('result').textContent) {
                    document.getElementById('status').textContent = tapToStartText;
                }
            };
        } else {
            document.getElementById('status').textContent = '${if (currentLanguage == "ru") "Распознавание речи не поддерживается" else "Speech recognition not supported"}';
            document.getElementById('error').textContent = '${if (currentLanguage == "ru") "Ваш браузер не поддерживает Web Speech API" else "Your browser does not support Web Speech API"}';
            document.getElementById('error').style.display = 'block';
        }
        
        function toggleRecognition() {
            if (!recognition) return;
            
            if (isRecording) {
                recognition.stop();
            } else {
                document.getElementById('result').style.display = 'none';
                document.getElementById('result').textContent = '';
                recognition.start();
            }
        }
    </script>
</body>
</html>
        """.trimIndent()

        // Интерфейс для получения результата из JavaScript
        class AndroidInterface {
            // The WebView calls bridge methods on its own background thread, not the UI thread,
            // which is why the work is posted to the activity's UI thread. If the fragment has no
            // activity at that moment, nothing runs and the dialog stays open.
            @JavascriptInterface
            fun onResult(text: String) {
                activity?.runOnUiThread {
                    onResultListener?.invoke(text)
                    // Dismissal follows the listener call, so the listener runs while the fragment
                    // is still attached.
                    dismiss() // Автоматически закрываем диалог
                }
            }
        }

        // The name must match window.AndroidInterface in the script. It is added before the page
        // loads so that the object exists on that page.
        webView.addJavascriptInterface(AndroidInterface(), "AndroidInterface")
        // The page's microphone capture needs the WebView's grant as well as the app's permission
        webView.webChromeClient = object : WebChromeClient() {
            // A request that includes audio capture gets only audio granted, even if it also asked
            // for other resources; a request without audio is denied outright.
            override fun onPermissionRequest(request: PermissionRequest) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else {
                    request.deny()
                }
            }
        }
        // Only calls super; it replaces the default client so that page navigation stays inside
        // this WebView.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Страница загружена
            }
        }

        // The data is declared as UTF-8 so the Cyrillic labels and the microphone emoji render
        // correctly. Both the base URL and the history URL are null.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        return webView
    }

    /**
     * Replaces any earlier listener; because the bridge reads the field when a result arrives, the
     * latest listener set before then is the one invoked.
     */
    fun setOnResultListener(listener: (String) -> Unit) {
        onResultListener = listener
    }
}
