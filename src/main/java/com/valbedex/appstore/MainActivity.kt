/*
 * Runs the store's main screen. Five tab fragments are created once in onCreate and swapped into
 * one container by the bottom navigation listener, and the start tab depends on whether the
 * network is up at launch. loadAppsForFragments fetches the app list into allApps and hands it to
 * the home and search fragments; the search tab reuses that cached list or starts a new load.
 * onCreate and onResume also launch lifecycleScope coroutines that check maintenance mode, confirm
 * this app's install, fetch notifications and schedule a periodic WorkManager job. Intents
 * received at creation or through onNewIntent can open a support ticket page or forward a link to
 * DeepLinkActivity.
 */
package com.valbedex.appstore

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.api.ConfirmInstallRequest
import com.valbedex.appstore.data.api.SupportWebTokenRequest
import com.valbedex.appstore.data.model.App
import com.valbedex.appstore.fragments.AccountFragment
import com.valbedex.appstore.fragments.HomeFragment
import com.valbedex.appstore.fragments.NewsFragment
import com.valbedex.appstore.fragments.SearchFragment
import com.valbedex.appstore.fragments.SupportFragment
import com.valbedex.appstore.util.DeviceIdHelper
import com.valbedex.appstore.util.NetworkUtils
import com.valbedex.appstore.util.ThemeManager
import com.valbedex.appstore.util.UserSession
import com.valbedex.appstore.worker.NotificationPollWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * The fragment instances are created once in onCreate and reused on every tab switch, so each
     * one is the same object whenever its tab is shown again; they are nullable but assigned
     * before the listener is installed.
     */
    private var homeFragment: HomeFragment? = null
    private var searchFragment: SearchFragment? = null
    private var newsFragment: NewsFragment? = null
    private var supportFragment: SupportFragment? = null
    private var accountFragment: AccountFragment? = null
    /**
     * Holds the latest list from loadAppsForFragments. It stays empty until a load succeeds and is
     * reset to empty on a failed or unsuccessful response, and the search tab treats an empty list
     * as not yet loaded.
     */
    private var allApps: List<App> = emptyList()
    private lateinit var bottomNavigation: BottomNavigationView
    private var lastSelectedItemId = R.id.nav_home
    /**
     * Kept so that a new load can cancel the one still running, which means at most one app-list
     * load is active at a time.
     */
    private var loadAppsJob: Job? = null

    companion object {
        /**
         * Links onRequestPermissionsResult back to the single batch request made in
         * requestPermissions.
         */
        private const val PERMISSION_REQUEST_CODE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Применяем сохраненную тему из настроек
        ThemeManager.applySavedTheme(this)
        
        // Проверяем режим обслуживания
        checkMaintenanceMode()
        
        // checkMaintenanceMode only launches a coroutine, so the layout is set right away. If
        // maintenance turns out to be enabled, the activity finishes later, after this screen has
        // already been built.
        setContentView(R.layout.activity_main)

        // Запрашиваем разрешения
        requestPermissions()

        // Инициализация Bottom Navigation
        bottomNavigation = findViewById(R.id.bottom_navigation)
        
        // Инициализация фрагментов
        homeFragment = HomeFragment()
        searchFragment = SearchFragment()
        newsFragment = NewsFragment()
        supportFragment = SupportFragment()
        accountFragment = AccountFragment()

        // Проверяем интернет перед загрузкой контента
        val isOnline = NetworkUtils.isInternetAvailable(this)
        
        // Setting selectedItemId here happens before the listener is attached below, so it only
        // marks the item and does not cause a second replace.
        if (isOnline) {
            // Установка начального фрагмента (Главная)
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, homeFragment!!)
                .commit()
            bottomNavigation.selectedItemId = R.id.nav_home
            lastSelectedItemId = R.id.nav_home
        } else {
            // Нет интернета - открываем меню аккаунта
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, accountFragment!!)
                .commit()
            bottomNavigation.selectedItemId = R.id.nav_account
            lastSelectedItemId = R.id.nav_account
        }

        // Обработчик переключения фрагментов
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Each branch records the tab and returns true so the bar shows the item as
                // selected; returning false in the else branch leaves the current selection
                // unchanged.
                R.id.nav_home -> {
                    lastSelectedItemId = item.itemId
                    switchFragment(homeFragment!!)
                    true
                }
                R.id.nav_search -> {
                    lastSelectedItemId = item.itemId
                    if (searchFragment != null) {
                        switchFragment(searchFragment!!)
                        // Передаем данные в поиск если они уже загружены
                        if (allApps.isNotEmpty()) {
                            // commit is asynchronous, so the search fragment's view may not exist
                            // yet. Posting onto the view defers setApps to a later turn of its
                            // message queue, and when view is null at this moment nothing is
                            // posted.
                            searchFragment?.view?.post {
                                searchFragment?.setApps(allApps)
                            }
                        } else {
                            // Если данные еще не загружены, проверяем интернет и загружаем
                            if (NetworkUtils.isInternetAvailable(this)) {
                                // Runs only when the cached list is empty and the device is
                                // online; the call cancels any load already in flight and starts a
                                // fresh one.
                                loadAppsForFragments()
                            }
                        }
                    }
                    true
                }
                R.id.nav_news -> {
                    lastSelectedItemId = item.itemId
                    if (newsFragment != null) {
                        switchFragment(newsFragment!!)
                    }
                    true
                }
                R.id.nav_support -> {
                    lastSelectedItemId = item.itemId
                    if (supportFragment != null) {
                        switchFragment(supportFragment!!)
                    }
                    true
                }
                R.id.nav_account -> {
                    lastSelectedItemId = item.itemId
                    if (accountFragment != null) {
                        switchFragment(accountFragment!!)
                    }
                    true
                }
                else -> false
            }
        }
        
        // Обрабатываем Intent, если приложение было открыто по deep link
        handleIntent(intent)
        
        // Загружаем приложения для фрагментов при запуске
        loadAppsForFragments()
        
        // Подтверждаем установку самого приложения AppStore
        confirmSelfInstall()
        
        // Планируем фоновый опрос уведомлений каждые 15 минут
        scheduleNotificationPoll()
    }
    
    /**
     * Подтверждает на сервере, что само приложение AppStore установлено.
     */
    private fun confirmSelfInstall() {
        // The install of this app is reported without waiting for a result. When offline it
        // returns before any request, and any exception is only logged.
        lifecycleScope.launch {
            try {
                if (!NetworkUtils.isInternetAvailable(this@MainActivity)) return@launch
                val deviceId = DeviceIdHelper.getDeviceId(this@MainActivity)
                // packageName is the activity's own package, so the request names this store app
                // itself.
                ApiClient.service.confirmInstall(
                    request = ConfirmInstallRequest(packageName, deviceId)
                )
            } catch (e: Exception) {
                // Не критично
                android.util.Log.e("MainActivity", "Error confirming self install", e)
            }
        }
    }
    
    /**
     * Проверяет и запрашивает необходимые разрешения для работы приложения
     */
    private fun requestPermissions() {
        // Gathers every runtime permission that is not yet granted, so that all of them are asked
        // for in one system request at the end.
        val permissionsToRequest = mutableListOf<String>()
        
        // POST_NOTIFICATIONS - обязательно для Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
            // versions skip it.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        
        // Разрешения на хранилище для скачивания файлов
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            // Для Android 12 и ниже нужны разрешения на внешнее хранилище
            val writeStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Both storage permissions are checked only up to API 32 (S_V2); from API 33 on,
            // neither is requested.
            val readStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
            
            android.util.Log.d("MainActivity", "Storage permissions check: WRITE=$writeStatus, READ=$readStatus")
            
            if (writeStatus != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (readStatus != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        
        // Разрешение на установку приложений из неизвестных источников (для Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Installing from unknown sources is not a runtime permission, so it cannot join
                // the batch. Instead, a dialog offers to open the settings screen.
                // canRequestPackageInstalls exists from API 26 (O).
                val canInstall = packageManager.canRequestPackageInstalls()
                if (!canInstall) {
                    android.util.Log.d("MainActivity", "Install permission not granted, showing dialog")
                    // Показываем диалог пользователю только если разрешение не предоставлено
                    window.decorView.post {
                        // Posting onto the decor view queues the dialog for a later turn of the
                        // message loop instead of building it in the middle of onCreate.
                        androidx.appcompat.app.AlertDialog.Builder(this)
                            .setTitle("Разрешение на установку")
                            .setMessage("Для установки приложений необходимо разрешить установку из неизвестных источников. Открыть настройки?")
                            .setPositiveButton("Открыть") { _, _ ->
                                try {
                                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                                        // The package: URI scopes the settings screen to this app
                                        // instead of the list of all apps.
                                        data = android.net.Uri.parse("package:$packageName")
                                    }
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    android.util.Log.e("MainActivity", "Error opening install settings", e)
                                    // If no activity handles the settings intent, startActivity
                                    // throws, and the user sees only this toast.
                                    android.widget.Toast.makeText(this, "Не удалось открыть настройки", android.widget.Toast.LENGTH_SHORT).show()
                                }
                            }
                            .setNegativeButton("Позже", null)
                            .show()
                    }
                } else {
                    android.util.Log.d("MainActivity", "Install permission already granted")
                }
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Error checking install permission", e)
            }
        }
        
        // Запрашиваем остальные разрешения одним запросом
        if (permissionsToRequest.isNotEmpty()) {
            android.util.Log.d("MainActivity", "Requesting permissions: ${permissionsToRequest.joinToString()}")
            // Results arrive in onRequestPermissionsResult under PERMISSION_REQUEST_CODE. The
            // install dialog and the system permission dialog can both be shown in the same
            // launch.
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        } else {
            android.util.Log.d("MainActivity", "No permissions to request")
        }
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        // Results for any other request code are ignored here.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            val deniedPermissions = mutableListOf<String>()
            
            // permissions and grantResults are parallel arrays, and an entry counts as denied
            // unless it equals PERMISSION_GRANTED. An interrupted request can deliver empty
            // arrays, which leaves the list empty and shows no toast.
            permissions.forEachIndexed { index, permission ->
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission)
                }
            }
            
            // One toast is shown however many permissions were denied, and nothing is requested
            // again.
            if (deniedPermissions.isNotEmpty()) {
                // Показываем сообщение, но не блокируем работу приложения
                android.widget.Toast.makeText(
                    this,
                    "Некоторые разрешения не предоставлены. Некоторые функции могут не работать.",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
    }
    
    private fun switchFragment(fragment: Fragment) {
        // Replaces whatever is in fragment_container without adding to the back stack, so Back
        // leaves the activity instead of returning to the previous tab. The new fragment's view
        // does not exist yet when this returns.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }
    
    /**
     * Загружает приложения для передачи во фрагменты
     */
    fun loadAppsForFragments() {
        // Отменяем предыдущую загрузку приложений, если она еще выполняется
        loadAppsJob?.cancel()
        
        // Launched in lifecycleScope, so the load is also cancelled when the activity is
        // destroyed.
        loadAppsJob = lifecycleScope.launch {
            try {
                val response = ApiClient.service.getApps()
                // A successful HTTP status alone is not enough, because the body's success flag
                // must also be true. For example, a 200 response with success=false leaves allApps
                // empty.
                if (response.isSuccessful && response.body()?.success == true) {
                    allApps = response.body()?.apps ?: emptyList()
                } else {
                    allApps = emptyList()
                }
                
                // Передаем данные во фрагменты
                searchFragment?.view?.post {
                    searchFragment?.setApps(allApps)
                }
                homeFragment?.view?.post {
                    homeFragment?.setApps(allApps)
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Корутина была отменена - нормальная ситуация, не логируем как ошибку
                throw e
            } catch (e: Exception) {
                // On an error only the home fragment is given an empty list, and the search
                // fragment keeps whatever it showed before.
                allApps = emptyList()
                // Все равно пытаемся передать пустой список в фрагменты
                homeFragment?.view?.post {
                    homeFragment?.setApps(emptyList())
                }
            }
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to the running activity goes through the same routing as the one
        // that created it.
        handleIntent(intent)
    }
    
    private fun handleIntent(intent: Intent) {
        // Обрабатываем переход на тикет поддержки по нажатию на уведомление
        val ticketId = intent.getIntExtra(NotificationPollWorker.EXTRA_OPEN_TICKET_ID, 0)
        // The default of 0 means the extra is absent, so any positive id opens that ticket.
        if (ticketId > 0) {
            openSupportTicket(ticketId)
            // Removing the extra from this Intent object keeps a later pass over the same intent
            // from opening the ticket again.
            intent.removeExtra(NotificationPollWorker.EXTRA_OPEN_TICKET_ID)
            // An intent that carries a ticket id skips link handling entirely.
            return
        }
        val data = intent.data
        // Only URIs with the store host are forwarded; other data URIs are ignored.
        if (data != null && data.host == "store.catalog.example") {
            // Передаем URI в DeepLinkActivity через Intent
            val deepLinkIntent = Intent(this, DeepLinkActivity::class.java).apply {
                this.data = data
            }
            startActivity(deepLinkIntent)
        }
    }

    /**
     * Открывает конкретный тикет поддержки в WebView
     */
    private fun openSupportTicket(ticketId: Int) {
        val user = UserSession.getUser(this)
        // Without a logged-in user no support token can be requested, so the support tab is shown
        // instead and the ticket id is not used.
        if (user == null) {
            switchFragment(supportFragment!!)
            // Keeps the bottom bar in step with the fragment that was just shown.
            bottomNavigation.selectedItemId = R.id.nav_support
            return
        }
        lifecycleScope.launch {
            // This fallback URL is opened if the token request fails or reports success as false;
            // if it throws, the ticket's own page opens.
            var url = "https://store.catalog.example/support.php"
            try {
                val deviceId = DeviceIdHelper.getDeviceId(this@MainActivity)
                // The token request is tied to both the user id and this device's id.
                val response = ApiClient.service.createSupportWebToken(
                    request = SupportWebTokenRequest(user.id, deviceId)
                )
                if (response.isSuccessful && response.body()?.success == true) {
                    val token = response.body()?.token
                    // For ticket 42 and token abc, this gives
                    // support.php?token=abc&redirect=%2Fsupport_ticket.php%3Fid%3D42. Encoding
                    // keeps the ticket path's ? and = from being read as parameters of
                    // support.php. A successful reply with no token falls back to the ticket page
                    // directly.
                    url = if (token != null) {
                        "https://store.catalog.example/support.php?token=$token&redirect=" + java.net.URLEncoder.encode("/support_ticket.php?id=$ticketId", "UTF-8")
                    } else {
                        "https://store.catalog.example/support_ticket.php?id=$ticketId"
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrowing means a cancelled coroutine stops here and never reaches the WebView
                // launch.
                throw e
            } catch (_: Exception) {
                url = "https://store.catalog.example/support_ticket.php?id=$ticketId"
            }
            // The WebView is opened with or without a token, unless the screen has gone.
            WebViewActivity.start(this@MainActivity, url, getString(R.string.support_title))
        }
    }

    /**
     * Планирует WorkManager для опроса уведомлений каждые 15 минут
     */
    private fun scheduleNotificationPoll() {
        // Only logged-in users get the periodic poll, and a logged-out user schedules nothing.
        if (UserSession.getUser(this) == null) return
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val work = PeriodicWorkRequestBuilder<NotificationPollWorker>(15, TimeUnit.MINUTES).build()
        // With a unique name and KEEP, the calls from onCreate and every onResume leave an
        // existing schedule and its timer untouched instead of replacing them.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            NotificationPollWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            work
        )
    }

    /**
     * Однократно запрашивает уведомления сразу (при открытии приложения) и запоминает наибольший id среди них.
     */
    private fun fetchNotificationsImmediate() {
        // Returns without a request when no user is logged in or when the device is offline.
        val user = UserSession.getUser(this) ?: return
        if (!NetworkUtils.isInternetAvailable(this)) return
        lifecycleScope.launch {
            try {
                val deviceId = DeviceIdHelper.getDeviceId(this@MainActivity)
                val response = ApiClient.service.getNotifications(userId = user.id, deviceId = deviceId)
                if (!response.isSuccessful) return@launch
                val body = response.body() ?: return@launch
                // Returns early on a false success flag or on a null or empty list, so the stored
                // id is left unchanged.
                if (!body.success || body.notifications.isNullOrEmpty()) return@launch
                val prefs = getSharedPreferences("appstore_prefs", MODE_PRIVATE)
                val lastSeen = prefs.getInt("last_seen_notification_id", 0)
                // The stored id becomes the largest of itself and every id received, so it never
                // decreases. For example, a stored 10 with ids 7, 12 and 11 stores 12.
                var maxId = lastSeen
                body.notifications.forEach { n ->
                    if (n.id > maxId) maxId = n.id
                }
                // apply writes the preference asynchronously.
                prefs.edit().putInt("last_seen_notification_id", maxId).apply()
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "fetchNotificationsImmediate error", e)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the foreground, including right after onCreate, so the
        // first launch schedules twice; KEEP makes the second call a no-op.
        scheduleNotificationPoll()
        fetchNotificationsImmediate()
        // Проверяем флаг повторной авторизации
        val prefs = getSharedPreferences("appstore_prefs", MODE_PRIVATE)
        if (prefs.getBoolean("should_retry_auth", false)) {
            // The flag is cleared before the reload, so each time it is set it causes exactly one
            // reload.
            prefs.edit().putBoolean("should_retry_auth", false).apply()
            // Перезагружаем приложения
            loadAppsForFragments()
        }
    }
    
    override fun attachBaseContext(newBase: android.content.Context?) {
        // Wraps the base context before any resources are read, so the chosen language applies to
        // this activity's strings; a null context is passed through unchanged.
        super.attachBaseContext(newBase?.let { ctx -> com.valbedex.appstore.util.LanguageManager.updateContext(ctx) })
    }
    
    private fun checkMaintenanceMode() {
        // When offline the check is skipped entirely and the app keeps running normally.
        if (!NetworkUtils.isInternetAvailable(this)) {
            return
        }
        
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.getMaintenanceMode()
                if (response.isSuccessful && response.body()?.success == true) {
                    val maintenance = response.body()?.maintenance
                    // Only an explicit true redirects. A missing maintenance object or a null flag
                    // lets the app continue.
                    if (maintenance?.isEnabled == true) {
                        // Режим обслуживания включен - перенаправляем на MaintenanceActivity
                        MaintenanceActivity.start(this@MainActivity)
                        // finish removes this activity, so pressing Back on the maintenance screen
                        // does not return here.
                        finish()
                    }
                }
            } catch (e: Exception) {
                // Не критично, продолжаем работу
                android.util.Log.e("MainActivity", "Error checking maintenance mode", e)
            }
        }
    }
}
