/*
 * Shows one catalog app's details screen and drives its download, install, open, uninstall, share,
 * complaint and review actions. The App passed in the launching intent fills the views through
 * setupHeader and setupUI, then loadAppDetails refetches it from the server and refreshes the
 * rating, reviews, icon and screenshots. updateInstallButton chooses the install button's label
 * and click action from the package's installed state, its version code and downloadedFileUri, and
 * it is called again after most state changes. isDownloading, downloadedFileUri, the progress
 * views and currentUserReview are shared by the lifecycle callbacks, the coroutines on
 * lifecycleScope and the callbacks handed to AppInstaller. A download runs in this order: the
 * server is asked for a file link, AppInstaller.downloadAndInstall fetches it with progress and
 * completion callbacks, and a delayed check later confirms the install with the server.
 */
package com.valbedex.appstore

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.button.MaterialButton
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.api.AppComplaintRequest
import com.valbedex.appstore.data.api.ConfirmInstallRequest
import com.valbedex.appstore.data.api.ReviewRequest
import com.valbedex.appstore.data.model.App
import com.valbedex.appstore.data.model.Review
import com.valbedex.appstore.ui.adapter.ReviewAdapter
import com.valbedex.appstore.ui.adapter.ScreenshotAdapter
import com.valbedex.appstore.util.AppInstaller
import com.valbedex.appstore.util.DeviceIdHelper
import com.valbedex.appstore.util.LanguageManager
import com.valbedex.appstore.util.PackageHelper
import com.valbedex.appstore.util.ThemeManager
import com.valbedex.appstore.util.TranslationHelper
import com.valbedex.appstore.util.UserSession

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Expects its App in the launching intent under EXTRA_APP, so callers should open it through
 * start.
 */
class AppDetailsActivity : AppCompatActivity() {
    
    companion object {
        /**
         * Key that start writes the App under and onCreate reads it back from; both sides must use
         * this constant.
         */
        const val EXTRA_APP = "extra_app"
        
        /**
         * onCreate reads the extra back with getParcelableExtra, so the App is sent as a
         * Parcelable.
         */
        fun start(context: Context, app: App) {
            val intent = Intent(context, AppDetailsActivity::class.java).apply {
                putExtra(EXTRA_APP, app)
            }
            context.startActivity(intent)
        }
    }
    
    /**
     * Replaced by the server copy in loadAppDetails, so package_name, version_code, rating and id
     * read afterwards come from the latest successful fetch.
     */
    internal lateinit var app: App
    /**
     * Guards downloadApp and cancelDownload against running twice; it is set when a download
     * starts and cleared on cancel, refusal or error.
     */
    internal var isDownloading = false
    /**
     * Local file of a finished download; when it is set and the package is not installed,
     * updateInstallButton offers to install it. It is cleared when a new download starts or a
     * download is cancelled.
     */
    internal var downloadedFileUri: android.net.Uri? = null
    /**
     * Coroutine that asks the server for the file link; cancelDownload cancels it together with
     * AppInstaller's own transfer.
     */
    private var downloadJob: kotlinx.coroutines.Job? = null
    /**
     * Progress views are looked up again in each onResume and the bar and text are set to null in
     * onPause, so resumeDownloadProgress writes to them only while the screen is resumed.
     */
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    /**
     * Holds the progress bar, text and cancel button; onResume uses its visibility to tell whether
     * a download was on screen.
     */
    internal var downloadProgressContainer: View? = null
    private var cancelDownloadButton: MaterialButton? = null
    /**
     * Review inputs bound in setupReviewSection; updateReviewUiState and submitReview check
     * isInitialized before they use them.
     */
    private lateinit var reviewRatingInput: RatingBar
    private lateinit var reviewCommentInput: EditText
    private var submitReviewButton: Button? = null
    /**
     * The signed-in user's own review from the last loaded list, or null; it prefills the review
     * form and switches the button to update mode.
     */
    private var currentUserReview: Review? = null
    
    /**
     * The theme is applied before setContentView so the inflated views pick it up. If the intent
     * carries no App, onCreate returns after setting the layout and none of the setup below runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Применяем сохраненную тему
        ThemeManager.applySavedTheme(this)
        setContentView(R.layout.activity_app_details)
        
        // From API 33 the typed getParcelableExtra is used; older versions only have the untyped
        // overload, which is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        app = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_APP, App::class.java)
        } else {
            intent.getParcelableExtra(EXTRA_APP)
        } ?: return
        
        // setupHeader and setupUI both read app, and setupUI binds the review inputs before
        // loadAppDetails starts its refresh.
        setupHeader()
        setupUI()
        loadAppDetails()
    }
    
    /**
     * Installed state is checked again on every return, since the user may have installed or
     * removed the package in system screens; the progress views set to null in onPause are then
     * looked up again.
     */
    override fun onResume() {
        super.onResume()
        
        // Обновляем кнопку установки при возвращении на экран
        updateInstallButton()
        invalidateOptionsMenu()
        
        // Обновляем ссылки на UI элементы прогресса
        progressBar = findViewById(R.id.download_progress)
        progressText = findViewById(R.id.download_progress_text)
        downloadProgressContainer = findViewById(R.id.download_progress_container)
        cancelDownloadButton = findViewById(R.id.btn_cancel_download)
        val installButton = findViewById<MaterialButton>(R.id.btn_install)
        
        // Настраиваем отмену загрузки
        cancelDownloadButton?.setOnClickListener {
            cancelDownload()
        }
        
        applyGradientToButton(installButton)
        
        // Если файл уже загружен, а прогресс всё ещё показан, восстанавливаем UI
        if (downloadedFileUri != null && downloadProgressContainer?.visibility == View.VISIBLE) {
            android.util.Log.d("AppDetailsActivity", "File already downloaded, updating UI")
            downloadProgressContainer?.visibility = View.GONE
            applyGradientToButton(installButton)
            installButton.text = "Установить"
            installButton.isEnabled = true
        } else if (downloadProgressContainer?.visibility == View.VISIBLE) {
            // UI показывает загрузку, возобновляем отслеживание прогресса в AppInstaller
            resumeDownloadProgress(installButton)
        }
    }
    
    /**
     * Only the bar and text are set to null; the container and cancel button references stay and
     * are replaced on the next onResume.
     */
    override fun onPause() {
        super.onPause()
        // Обнуляем ссылки на UI элементы
        progressBar = null
        progressText = null
    }
    
    /**
     * Subscribes again to AppInstaller's progress for the running download. When it reaches 100,
     * the bar and text are hidden 500 ms later, but only if downloadedFileUri has been set by
     * then; otherwise they stay at 100% until the UI is updated again.
     */
    private fun resumeDownloadProgress(installButton: com.google.android.material.button.MaterialButton) {
        AppInstaller.resumeProgressCheck(this) { progress ->
            // Обновляем прогресс-бар на основе текущего прогресса
            progressBar?.progress = progress
            progressText?.text = "$progress%"
            
            // Если прогресс завершен, проверяем наличие файла
            if (progress >= 100) {
                android.util.Log.d("AppDetailsActivity", "Progress reached 100%, checking for downloaded file")
                // Небольшая задержка перед проверкой downloadedFileUri
                Handler(Looper.getMainLooper()).postDelayed({
                    if (downloadedFileUri != null) {
                        progressBar?.visibility = View.GONE
                        progressText?.visibility = View.GONE
                        applyGradientToButton(installButton)
                        installButton.text = getString(R.string.btn_install)
                        installButton.isEnabled = true
                    }
                }, 500)
            }
        }
    }
    
    /**
     * Sets the gradient drawable and clears backgroundTintList, because MaterialButton's tint
     * would otherwise colour over the drawable. It is called after every label change so the look
     * holds through all button states.
     */
    internal fun applyGradientToButton(button: com.google.android.material.button.MaterialButton) {
        // Применяем программно фон с градиентом
        button.background = ContextCompat.getDrawable(this, R.drawable.gradient_button_background)
        // Убираем backgroundTint, чтобы не переопределил фон
        button.backgroundTintList = null
    }
    
    /**
     * Chooses one of four states in priority order. Example: installed version code 5 with
     * app.version_code 7 gives the update label, which downloads; installed 7 with 7 gives open;
     * not installed with downloadedFileUri set gives install; anything else gives download. An
     * installed package always wins over a downloaded file.
     */
    internal fun updateInstallButton() {
        val installButton = findViewById<com.google.android.material.button.MaterialButton>(R.id.btn_install)
        val isInstalled = PackageHelper.isAppInstalled(this, app.package_name)
        // Only used when isInstalled is true, because the first branch tests isInstalled before
        // comparing versions.
        val installedVersionCode = PackageHelper.getInstalledVersionCode(this, app.package_name)
        
        // Убеждаемся, что градиент всегда применен
        applyGradientToButton(installButton)
        
        when {
            isInstalled && installedVersionCode < app.version_code -> {
                // Есть обновление: текст "Обновить" -> прямая загрузка и установка (как "Скачать")
                applyGradientToButton(installButton)
                installButton.text = "Обновить"
                installButton.isEnabled = true
                installButton.setOnClickListener {
                    downloadApp()
                }
            }
            isInstalled -> {
                // Установлено: текст "Открыть" -> открывает приложение (функция "Открыть приложение")
                applyGradientToButton(installButton)
                installButton.text = getString(R.string.btn_open)
                installButton.isEnabled = true
                installButton.setOnClickListener {
                    openApp()
                }
            }
            downloadedFileUri != null -> {
                // Файл загружен, готов к установке
                applyGradientToButton(installButton)
                installButton.text = getString(R.string.btn_install)
                installButton.isEnabled = true
                installButton.setOnClickListener {
                    installDownloadedFile()
                }
            }
            else -> {
                // Не скачано: текст "Скачать" -> запускает загрузку
                applyGradientToButton(installButton)
                installButton.text = getString(R.string.btn_download)
                installButton.isEnabled = true
                installButton.setOnClickListener {
                    downloadApp()
                }
            }
        }
    }
    
    /**
     * Does nothing unless a download is running. It stops both the server-request coroutine and
     * AppInstaller's transfer, drops the downloaded file reference and returns the button to its
     * download state.
     */
    private fun cancelDownload() {
        if (!isDownloading) return
        
        downloadJob?.cancel()
        AppInstaller.cancelDownload(this)
        isDownloading = false
        downloadedFileUri = null
        
        val installButton = findViewById<com.google.android.material.button.MaterialButton>(R.id.btn_install)
        
        // Скрываем прогресс-бар
        downloadProgressContainer?.visibility = View.GONE
        
        // Восстанавливаем кнопку
        applyGradientToButton(installButton)
        installButton.text = getString(R.string.btn_download)
        installButton.isEnabled = true
        
        Toast.makeText(this, getString(R.string.download_cancelled), Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Hands the saved file to AppInstaller.installApk and, after 2 s, starts the confirmation and
     * refreshes the button. checkAndConfirmInstall waits another 3 s in its own coroutine, so the
     * server check happens about 5 s after the installer opened, while the button refresh here
     * runs at 2 s.
     */
    private fun installDownloadedFile() {
        // Copied to a local because a mutable property cannot be smart-cast to non-null.
        val uri = downloadedFileUri
        if (uri == null) {
            android.util.Log.e("AppDetailsActivity", "No downloaded file URI available")
            Toast.makeText(this, "Файл не найден. Пожалуйста, скачайте приложение снова.", Toast.LENGTH_LONG).show()
            return
        }
        
        android.util.Log.d("AppDetailsActivity", "installDownloadedFile called with URI: $uri")
        
        // Скрываем прогресс-бар
        downloadProgressContainer?.visibility = View.GONE
        
        // If starting the installer throws, the error is shown as a toast and the confirmation
        // coroutine is never launched.
        try {
            android.util.Log.d("AppDetailsActivity", "Calling AppInstaller.installApk")
            AppInstaller.installApk(this, uri)
            android.util.Log.d("AppDetailsActivity", "Install intent started")
            
            // Проверяем и подтверждаем установку после задержки
            lifecycleScope.launch {
                delay(2000) // Ждем завершения установки
                checkAndConfirmInstall()
                updateInstallButton()
            }
        } catch (e: Exception) {
            android.util.Log.e("AppDetailsActivity", "Error installing APK", e)
            Toast.makeText(this, "Ошибка установки: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Back closes the screen; the overflow popup is built anew on each tap, so the delete entry
     * reflects the package state at that moment.
     */
    private fun setupHeader() {
        val btnBack = findViewById<View>(R.id.btn_back)
        val btnMore = findViewById<ImageButton>(R.id.btn_more)
        val title = findViewById<TextView>(R.id.app_detail_title)
        
        title.text = app.name
        
        btnBack.setOnClickListener {
            finish()
        }
        
        btnMore.setOnClickListener { view ->
            val popup = PopupMenu(this, view)
            popup.menuInflater.inflate(R.menu.app_details_menu, popup.menu)
            
            // Проверяем, установлено ли приложение
            val isInstalled = PackageHelper.isAppInstalled(this, app.package_name)
            
            // Управляем видимостью пункта "Удалить"
            val deleteItem = popup.menu.findItem(R.id.action_delete)
            // Delete is offered only while the package is installed on this device.
            deleteItem?.isVisible = isInstalled
            
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_share -> {
                        shareApp()
                        true
                    }
                    R.id.action_complaint -> {
                        showComplaintDialog()
                        true
                    }
                    R.id.action_delete -> {
                        deleteApp()
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }
    }
    
    /**
     * Opens the system uninstall screen for the package. Its result is not reported back, so the
     * button and menu are refreshed after a fixed 3 s wait whether or not the user confirmed. If
     * no activity handles ACTION_DELETE, a toast points the user to system settings.
     */
    private fun deleteApp() {
        val isInstalled = PackageHelper.isAppInstalled(this, app.package_name)
        android.util.Log.d("AppDetailsActivity", "deleteApp called, isInstalled: $isInstalled, package: ${app.package_name}")
        
        if (isInstalled) {
            try {
                android.util.Log.d("AppDetailsActivity", "Opening system delete dialog for: ${app.package_name}")
                // Открываем системный диалог удаления
                val uri = Uri.parse("package:${app.package_name}")
                val deleteIntent = Intent(Intent.ACTION_DELETE, uri)
                
                // Проверяем, есть ли активность для обработки этого интента
                val resolveInfo = deleteIntent.resolveActivity(packageManager)
                android.util.Log.d("AppDetailsActivity", "Resolve info for delete intent: $resolveInfo")
                
                if (resolveInfo != null) {
                    try {
                        startActivity(deleteIntent)
                        android.util.Log.d("AppDetailsActivity", "Delete intent started successfully")
                        // Обновляем состояние после действия через небольшую задержку
                        lifecycleScope.launch {
                            delay(3000) // Ждем 3 секунды
                            updateInstallButton()
                            invalidateOptionsMenu()
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("AppDetailsActivity", "Error starting delete intent", e)
                        Toast.makeText(this@AppDetailsActivity, 
                            "Ошибка: ${e.message}. Попробуйте удалить приложение через настройки Android.", 
                            Toast.LENGTH_LONG).show()
                    }
                } else {
                    android.util.Log.e("AppDetailsActivity", "No activity found to handle delete intent")
                    Toast.makeText(this@AppDetailsActivity, 
                        "Не удалось открыть диалог удаления. Попробуйте удалить приложение через настройки Android.", 
                        Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                android.util.Log.e("AppDetailsActivity", "Error deleting app", e)
                Toast.makeText(this, "Ошибка удаления: ${e.message}", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(this, "Приложение не установлено", Toast.LENGTH_SHORT).show()
            invalidateOptionsMenu()
        }
    }
    
    /**
     * Fills every detail view from the intent's App so the screen renders before the server
     * refresh, then sets the install button state and wires the review form.
     */
    private fun setupUI() {
        val nameText = findViewById<TextView>(R.id.app_name)
        val versionText = findViewById<TextView>(R.id.app_version)
        val publisherText = findViewById<TextView>(R.id.app_publisher)
        val descriptionText = findViewById<TextView>(R.id.app_description)
        val ratingBar = findViewById<RatingBar>(R.id.app_rating_bar)
        val ratingText = findViewById<TextView>(R.id.app_rating_text)
        val iconImage = findViewById<ImageView>(R.id.app_icon)
        val screenshotsRecycler = findViewById<RecyclerView>(R.id.screenshots_recycler)
        val screenshotsTitle = findViewById<TextView>(R.id.screenshots_title)
        
        nameText.text = app.name
        versionText.text = getString(R.string.version_format, app.version)
        
        // Показываем издателя, если он указан
        if (!app.publisher.isNullOrBlank()) {
            publisherText.text = app.publisher
            publisherText.visibility = View.VISIBLE
            
            // Если есть publisher_id, делаем его кликабельным
            val publisherId = app.publisher_id
            // Only a positive publisher id links to the publisher page; a null or zero id leaves
            // the name grey and clears any click listener.
            if (publisherId != null && publisherId > 0) {
                publisherText.setTextColor(ContextCompat.getColor(this, R.color.purple_500))
                publisherText.setOnClickListener {
                    PublisherActivity.start(this, publisherId)
                }
            } else {
                publisherText.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray))
                publisherText.setOnClickListener(null)
            }
        } else {
            publisherText.visibility = View.GONE
        }
        
        // Настраиваем значки (размер файла и возрастной рейтинг)
        val badgesContainer = findViewById<LinearLayout>(R.id.app_badges_container)
        val sizeBadge = findViewById<TextView>(R.id.app_size_badge)
        val ageRatingBadge = findViewById<TextView>(R.id.app_age_rating_badge)
        
        // Применяем drawable-фон с учетом темы
        val isDarkTheme = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == 
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        val badgeBackgroundRes = if (isDarkTheme) {
            R.drawable.liquid_glass_badge_dark
        } else {
            R.drawable.liquid_glass_badge
        }
        // mutate gives each view its own drawable state, so a change to one background does not
        // appear on other views that load the same resource.
        sizeBadge.background = ContextCompat.getDrawable(this, badgeBackgroundRes)?.mutate()
        ageRatingBadge.background = ContextCompat.getDrawable(this, badgeBackgroundRes)?.mutate()
        
        // Форматируем размер файла
        val fileSizeMB = app.file_size / (1024.0 * 1024.0)
        val fileSizeKB = app.file_size / 1024.0
        val fileSizeText = when {
            fileSizeMB >= 1.0 -> {
                String.format(Locale.getDefault(), "%.2f MB", fileSizeMB)
            }
            else -> {
                String.format(Locale.getDefault(), "%.2f KB", fileSizeKB)
            }
        }
        
        // Для русского языка используем запятую как десятичный разделитель
        val finalFileSizeText = if (Locale.getDefault().language == "ru") {
            fileSizeText.replace(".", ",")
        } else {
            fileSizeText
        }
        
        sizeBadge.text = finalFileSizeText
        
        // Показываем возрастной рейтинг
        val ageRating = app.age_rating ?: getString(R.string.age_rating_undefined)
        ageRatingBadge.text = getString(R.string.app_age_rating_badge, ageRating.uppercase())
        
        // Показываем значки
        badgesContainer.visibility = View.VISIBLE
        
        // Обработка ссылки на Политику конфиденциальности
        val privacyPolicyText = findViewById<TextView>(R.id.app_privacy_policy)
        if (!app.privacy_policy_url.isNullOrBlank()) {
            privacyPolicyText.text = getString(R.string.privacy_policy_link)
            privacyPolicyText.visibility = View.VISIBLE
            privacyPolicyText.setOnClickListener {
                // The URL is read again when clicked, and the click does nothing if it is null by
                // then. With no app to open the link, ActivityNotFoundException is caught and
                // shown as a toast.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(app.privacy_policy_url ?: return@setOnClickListener))
                try {
                    startActivity(intent)
                } catch (e: android.content.ActivityNotFoundException) {
                    Toast.makeText(this, getString(R.string.toast_open_failed), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            privacyPolicyText.visibility = View.GONE
        }
        
        // The description, or a placeholder when there is none, goes through TranslationHelper
        // before display.
        val translatedDescription = TranslationHelper.translateText(
            this,
            app.description ?: getString(R.string.no_description)
        )
        descriptionText.text = translatedDescription
        
        // Применяем drawable-фон к контейнеру рейтинга с учетом темы
        val ratingContainer = findViewById<LinearLayout>(R.id.app_rating_container)
        // Null-checked because findViewById returns null when the layout has no such view.
        if (ratingContainer != null) {
            ratingContainer.background = ContextCompat.getDrawable(this, badgeBackgroundRes)?.mutate()
        }
        
        // Отображаем рейтинг
        val rating = app.rating
        ratingBar.rating = rating.toFloat()
        // One decimal, e.g. 4.25 shows as "4.3", since Java's formatter rounds half up; this line
        // formats with the default format locale.
        ratingText.text = String.format("%.1f", rating)
        
        // Загружаем и отображаем иконку
        if (app.icon_url != null) {
            Glide.with(this)
                .load(app.icon_url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .into(iconImage)
        }
        
        // Настраиваем скриншоты
        val screenshotUrls = app.screenshot_urls
        // Screenshots scroll horizontally; the title and the list are hidden together when there
        // are none.
        if (!screenshotUrls.isNullOrEmpty()) {
            screenshotsRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            screenshotsRecycler.adapter = ScreenshotAdapter(screenshotUrls)
            
            screenshotsRecycler.visibility = View.VISIBLE
            screenshotsTitle.visibility = View.VISIBLE
        } else {
            screenshotsRecycler.visibility = View.GONE
            screenshotsTitle.visibility = View.GONE
        }
        
        // Кнопка будет настроена в updateInstallButton()
        updateInstallButton()

        setupReviewSection()
    }
    
    /**
     * Builds a plain-text share containing the app name and a link made from package_name, offered
     * through the system chooser.
     */
    private fun shareApp() {
        val appUrl = "https://apps.catalog.example/app/${app.package_name}"
        
        val shareText = getString(R.string.share_app_text, app.name, appUrl)
        
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_title, app.name))
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app_title, app.name)))
    }

    /**
     * Text that is empty or only whitespace just shows the hint as a toast; the dialog still
     * closes, since an AlertDialog's positive button dismisses it.
     */
    private fun showComplaintDialog() {
        val commentInput = EditText(this).apply {
            hint = getString(R.string.complaint_comment_hint)
            minLines = 3
            // setPadding takes pixels, not dp.
            setPadding(48, 32, 48, 32)
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.complaint_dialog_title)
            .setView(commentInput)
            .setPositiveButton(R.string.complaint_submit) { _, _ ->
                val text = commentInput.text.toString().trim()
                if (text.isEmpty()) {
                    Toast.makeText(this, getString(R.string.complaint_comment_hint), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                submitComplaint(text)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /**
     * Complaints can be sent without sign-in: with no user, both user_id and device_id go out as
     * null. With a user, an id of zero or less is also sent as null, and an empty device id
     * becomes null.
     */
    private fun submitComplaint(comment: String) {
        val user = UserSession.getCurrentUser(this)
        val userId = user?.id ?: 0
        val deviceId = if (user != null) DeviceIdHelper.getDeviceId(this) else ""
        
        lifecycleScope.launch {
            try {
                val request = AppComplaintRequest(
                    package_name = app.package_name,
                    app_name = app.name,
                    user_id = if (userId > 0) userId else null,
                    device_id = deviceId.ifEmpty { null },
                    comment = comment
                )
                
                val response = ApiClient.service.createAppComplaint(request = request)
                
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(this@AppDetailsActivity, getString(R.string.complaint_success), Toast.LENGTH_SHORT).show()
                } else {
                    // The toast prefers the server's message, then its error field, then the local
                    // failure text.
                    val message = response.body()?.message ?: response.body()?.error ?: getString(R.string.complaint_failed)
                    Toast.makeText(this@AppDetailsActivity, message, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@AppDetailsActivity, getString(R.string.complaint_failed), Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * getLaunchIntentForPackage returns null for a package with no launcher entry; that case and
     * any thrown exception both end in a toast.
     */
    private fun openApp() {
        try {
            val intent = packageManager.getLaunchIntentForPackage(app.package_name)
            if (intent != null) {
                startActivity(intent)
            } else {
                Toast.makeText(this, getString(R.string.toast_open_failed), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.toast_generic_error, e.message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Binds the review form. A click needs a rating of at least one star and a signed-in user;
     * otherwise a toast appears, and a signed-out user is also sent to the login screen. The
     * comment may be empty.
     */
    private fun setupReviewSection() {
        reviewRatingInput = findViewById(R.id.review_rating_input)
        reviewCommentInput = findViewById(R.id.review_comment_input)
        submitReviewButton = findViewById(R.id.btn_submit_review)

        submitReviewButton?.setOnClickListener {
            // toInt truncates, so 3.5 stars becomes 3 and 0.5 becomes 0, which the check below
            // rejects.
            val rating = reviewRatingInput.rating.toInt()
            val comment = reviewCommentInput.text.toString().trim()

            if (rating == 0) {
                Toast.makeText(this, getString(R.string.toast_select_rating), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (!UserSession.isLoggedIn(this)) {
                Toast.makeText(this, getString(R.string.toast_login_required), Toast.LENGTH_LONG).show()
                startActivity(Intent(this, AuthActivity::class.java))
                return@setOnClickListener
            }

            submitReview(rating, comment)
        }

        updateReviewUiState()
    }

    /**
     * A signed-in user with an existing review gets the form prefilled and the update label.
     * Otherwise the button shows the submit label, and the form is cleared only when nobody is
     * signed in, so a signed-in user's unsent input is kept.
     */
    private fun updateReviewUiState() {
        val currentUserId = UserSession.getUserId(this)
        val userReview = currentUserReview
        // Returns early until setupReviewSection has bound the views.
        if (!this::reviewRatingInput.isInitialized || submitReviewButton == null) {
            return
        }

        if (currentUserId != null && userReview != null) {
            reviewRatingInput.rating = userReview.rating.toFloat()
            reviewCommentInput.setText(userReview.comment ?: "")
            submitReviewButton?.text = getString(R.string.update_review_button)
        } else {
            submitReviewButton?.text = getString(R.string.submit_review)
            if (!UserSession.isLoggedIn(this)) {
                reviewRatingInput.rating = 0f
                reviewCommentInput.setText("")
            }
        }
    }
    
    /**
     * Resets the download state, shows progress, then asks the server for a file link using the
     * device id. A successful reply with a link starts AppInstaller's download with completion and
     * progress callbacks. Any other reply restores the download button and shows a toast, except
     * when already_installed is set: if the package really is installed the user is told so, and
     * if not, a returned link starts the download anyway.
     */
    private fun downloadApp() {
        if (isDownloading) return
        
        val deviceId = DeviceIdHelper.getDeviceId(this)
        val installButton = findViewById<com.google.android.material.button.MaterialButton>(R.id.btn_install)
        val progressBar = findViewById<ProgressBar>(R.id.download_progress)
        val progressText = findViewById<TextView>(R.id.download_progress_text)
        
        isDownloading = true
        downloadedFileUri = null // Сбрасываем предыдущий файл
        installButton.isEnabled = false
        applyGradientToButton(installButton)
        installButton.text = getString(R.string.btn_downloading)
        
        // Показываем прогресс-бар и кнопку отмены
        downloadProgressContainer?.visibility = View.VISIBLE
        progressBar?.progress = 0
        progressText?.text = "0%"
        cancelDownloadButton?.visibility = View.VISIBLE
        cancelDownloadButton?.isEnabled = true
        
        // Kept so cancelDownload can cancel it; cancellation during the request is rethrown below
        // rather than reported as an error.
        downloadJob = lifecycleScope.launch {
            try {
                val response = ApiClient.service.downloadApp(packageName = app.package_name, deviceId = deviceId)
                
                // A success without a file link is handled as a refusal
                if (response.isSuccessful && response.body()?.success == true && response.body()?.file_url != null) {
                    // body() is read again for a non-null value; the check above already made sure
                    // the link is present.
                    val fileUrl = response.body()?.file_url
                    if (fileUrl != null) {
                        // Загружаем и устанавливаем APK с отслеживанием прогресса
                        AppInstaller.downloadAndInstall(
                            this@AppDetailsActivity,
                            fileUrl,
                            app.package_name,
                            // Файл загружен: сохраняем его URI и запускаем установку
                            DownloadCompleteCallback(this@AppDetailsActivity),
                            DownloadProgressCallback(progressBar, progressText)
                        )
                    }
                } else {
                    // The download state is reset before already_installed is checked, so a reply
                    // without a link leaves the screen ready for another try.
                    isDownloading = false
                    val errorMessage = response.body()?.message
                    
                    // Скрываем прогресс-бар
                    downloadProgressContainer?.visibility = View.GONE
                    installButton.isEnabled = true
                    applyGradientToButton(installButton)
                    installButton.text = getString(R.string.btn_download)
                    
                    // Если приложение уже установлено
                    val isInstalled = PackageHelper.isAppInstalled(this@AppDetailsActivity, app.package_name)
                    if (response.body()?.already_installed == true) {
                        if (!isInstalled) {
                            // Если приложение не установлено локально, но сервер говорит что установлено,
                            // это ошибка - продолжаем загрузку
                            val fileUrl = response.body()?.file_url
                            if (fileUrl != null) {
                                // The download runs after all: its state is shown again
                                isDownloading = true
                                downloadProgressContainer?.visibility = View.VISIBLE
                                installButton.isEnabled = false
                                installButton.text = getString(R.string.btn_downloading)
                                // Загружаем с отслеживанием прогресса
                                AppInstaller.downloadAndInstall(
                                    this@AppDetailsActivity,
                                    fileUrl,
                                    app.package_name,
                                    DownloadCompleteInstallCallback(this@AppDetailsActivity, installButton),
                                    ProgressUpdateCallback(progressBar, progressText)
                                )
                            }
                            // Returns whether or not a link came; without one the button stays on
                            // download and no toast is shown.
                            return@launch
                        } else {
                            // Приложение уже установлено
                            Toast.makeText(this@AppDetailsActivity, getString(R.string.toast_already_installed), Toast.LENGTH_SHORT).show()
                            return@launch
                        }
                    }
                    
                    Toast.makeText(this@AppDetailsActivity, errorMessage ?: getString(R.string.toast_download_error), Toast.LENGTH_SHORT).show()
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                isDownloading = false
                
                // Скрываем прогресс-бар
                downloadProgressContainer?.visibility = View.GONE
                installButton.isEnabled = true
                applyGradientToButton(installButton)
                installButton.text = "Скачать"
                
                Toast.makeText(this@AppDetailsActivity, getString(R.string.toast_generic_error, e.message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs in its own coroutine: it waits 3 s and, only if the package is now present, reports the
     * install to the server with the package name and device id, then refreshes the button. Server
     * errors are only logged, and if the package is absent nothing else happens.
     */
    internal fun checkAndConfirmInstall() {
        lifecycleScope.launch {
            delay(3000) // Небольшая задержка для завершения установки
            
            val isInstalled = PackageHelper.isAppInstalled(this@AppDetailsActivity, app.package_name)
            if (isInstalled) {
                val deviceId = DeviceIdHelper.getDeviceId(this@AppDetailsActivity)
                try {
                    val confirmRequest = ConfirmInstallRequest(app.package_name, deviceId)
                    val confirmResponse = ApiClient.service.confirmInstall(request = confirmRequest)
                    if (confirmResponse.isSuccessful) {
                        Log.d("AppDetailsActivity", "Install confirmed on server")
                    }
                } catch (e: Exception) {
                    Log.e("AppDetailsActivity", "Error confirming install", e)
                }
                
                // Обновляем UI
                updateInstallButton()
            }
        }
    }

    /**
     * Needs a user id and sends the app id, device id, user id, rating and comment. On success the
     * form is cleared and loadAppDetails reloads the rating and reviews; that reload then fills
     * the form again from the user's saved review through updateReviewUiState.
     */
    private fun submitReview(rating: Int, comment: String) {
        val deviceId = DeviceIdHelper.getDeviceId(this)
        val userId = UserSession.getUserId(this)
        if (userId == null) {
            Toast.makeText(this, getString(R.string.toast_login_required), Toast.LENGTH_LONG).show()
            return
        }

        lifecycleScope.launch {
            try {
                val request = ReviewRequest(
                    app.id,
                    deviceId,
                    userId,
                    rating,
                    comment
                )
                val response = ApiClient.service.addReview(review = request)
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(this@AppDetailsActivity, getString(R.string.toast_review_saved), Toast.LENGTH_SHORT).show()
                    if (this@AppDetailsActivity::reviewRatingInput.isInitialized) {
                        reviewRatingInput.rating = 0f
                        reviewCommentInput.setText("")
                    }
                    loadAppDetails()
                } else {
                    val message = response.body()?.error ?: ""
                    Toast.makeText(this@AppDetailsActivity, getString(R.string.toast_generic_error, message), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@AppDetailsActivity, getString(R.string.toast_generic_error, e.message), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Fetches the app by package_name, replaces app, and refreshes the rating, reviews, icon,
     * screenshots and install button; the reviews are requested with the new app's id. An
     * unsuccessful reviews reply still lets the rest refresh, but any exception skips everything
     * after it and is swallowed, leaving the earlier data on screen.
     */
    internal fun loadAppDetails() {
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.getApp(packageName = app.package_name)
                if (response.isSuccessful && response.body()?.success == true) {
                    // A success reply that carries no app ends the refresh with nothing changed.
                    val updatedApp = response.body()?.app ?: return@launch
                    app = updatedApp

                    val ratingBar = findViewById<RatingBar>(R.id.app_rating_bar)
                    val ratingText = findViewById<TextView>(R.id.app_rating_text)
                    ratingBar.rating = app.rating.toFloat()
                    ratingText.text = String.format(Locale.getDefault(), "%.1f", app.rating)

                    val reviewsRecycler = findViewById<RecyclerView>(R.id.reviews_recycler)
                    val reviewsResponse = ApiClient.service.getReviews(appId = app.id)
                    if (reviewsResponse.isSuccessful && reviewsResponse.body()?.success == true) {
                        val reviews = reviewsResponse.body()?.reviews ?: emptyList()
                        reviewsRecycler.layoutManager = LinearLayoutManager(this@AppDetailsActivity)
                        // The lambda passed to ReviewAdapter calls loadAppDetails, so the whole
                        // screen reloads when the adapter invokes it.
                        reviewsRecycler.adapter = ReviewAdapter(
                            reviews,
                            app.id,
                            this@AppDetailsActivity
                        ) {
                            loadAppDetails()
                        }

                        val currentUserId = UserSession.getUserId(this@AppDetailsActivity)
                        // The user's review is matched by user_id in the fetched list; with no
                        // signed-in user it is null.
                        currentUserReview = currentUserId?.let { userId ->
                            reviews.find { it.user_id == userId }
                        }
                        if (submitReviewButton != null) {
                            updateReviewUiState()
                        }
                    }
                    
                    // Обновляем иконку
                    val iconImage = findViewById<ImageView>(R.id.app_icon)
                    if (app.icon_url != null) {
                        Glide.with(this@AppDetailsActivity)
                            .load(app.icon_url)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(false)
                            .into(iconImage)
                    }
                    
                    // Обновляем скриншоты
                    val screenshotsRecycler = findViewById<RecyclerView>(R.id.screenshots_recycler)
                    val screenshotsTitle = findViewById<TextView>(R.id.screenshots_title)
                    val screenshotUrls = app.screenshot_urls
                    if (!screenshotUrls.isNullOrEmpty()) {
                        screenshotsRecycler.layoutManager = LinearLayoutManager(this@AppDetailsActivity, LinearLayoutManager.HORIZONTAL, false)
                        screenshotsRecycler.adapter = ScreenshotAdapter(screenshotUrls)
                        
                        screenshotsRecycler.visibility = View.VISIBLE
                        screenshotsTitle.visibility = View.VISIBLE
                    } else {
                        screenshotsRecycler.visibility = View.GONE
                        screenshotsTitle.visibility = View.GONE
                    }
                    
                    updateInstallButton()
                }
            } catch (e: Exception) {
                // Игнорируем ошибки при загрузке обновленных данных
            }
        }
    }
    
    /**
     * The base context is replaced by the result of LanguageManager.updateContext before the
     * activity looks up any resource; a null base is passed on unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { LanguageManager.updateContext(it) })
    }
}
