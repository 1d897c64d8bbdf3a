/*
 * Lists the packages installed on the device in two sections: those whose package name matches an
 * entry in the store catalog from the API, and all the rest. loadInstalledApps fills a catalog map
 * keyed by package name when the device is online. It then splits the PackageHelper results into
 * those two groups and flattens them into one list that mixes header strings with Pair and
 * InstalledAppInfo entries. It then swaps in a new adapter, which picks each row's layout by the
 * entry's runtime type. Tapping a catalog row opens AppDetailsActivity, and tapping any other row
 * opens the system settings page for that app.
 */
package com.valbedex.appstore

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.model.App
import com.valbedex.appstore.util.LanguageManager
import com.valbedex.appstore.util.NetworkUtils
import com.valbedex.appstore.util.PackageHelper

import kotlinx.coroutines.launch

class InstalledAppsActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyState: View
    private lateinit var adapter: InstalledAppsAdapter
    /**
     * Maps package_name to catalog entry, so a duplicate package name keeps the last one. It is
     * cleared only after a successful response with success true, so offline or after a failed
     * request it keeps whatever an earlier load stored (empty at first), and every app then falls
     * into the not-in-market group.
     */
    private val marketAppsMap = mutableMapOf<String, App>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installed_apps)

        setupToolbar()

        recyclerView = findViewById(R.id.recycler_view)
        progressBar = findViewById(R.id.progress_bar)
        emptyState = findViewById(R.id.empty_state)

        // An empty adapter is attached right away so the RecyclerView has one before the
        // asynchronous load finishes; loadInstalledApps replaces it.
        adapter = InstalledAppsAdapter(emptyList(), emptyMap())
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        loadInstalledApps()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.installed_apps_title)
        }
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun loadInstalledApps() {
        progressBar.visibility = View.VISIBLE
        emptyState.visibility = View.GONE

        // lifecycleScope runs this on the main thread and cancels it when the activity is
        // destroyed, so the view updates below need no thread switch.
        lifecycleScope.launch {
            try {
                // Загружаем каталог из маркета
                val isOnline = NetworkUtils.isInternetAvailable(this@InstalledAppsActivity)
                if (isOnline) {
                    val response = ApiClient.service.getApps()
                    if (response.isSuccessful) {
                        val apiResponse = response.body()
                        // Comparing with true also covers a null body, which skips the catalog
                        // update.
                        if (apiResponse?.success == true) {
                            val apps = apiResponse.apps ?: emptyList()
                            marketAppsMap.clear()
                            apps.forEach { app ->
                                marketAppsMap[app.package_name] = app
                            }
                        }
                    }
                }

                // Получаем установленные приложения
                val installedApps = PackageHelper.getInstalledApps(this@InstalledAppsActivity)

                // Разделяем на есть в маркете и нет
                val inMarket = mutableListOf<Pair<PackageHelper.InstalledAppInfo, App>>()
                val notInMarket = mutableListOf<PackageHelper.InstalledAppInfo>()

                // Example: installed a, b, c with only b in the catalog gives inMarket [(b,
                // catalog b)] and notInMarket [a, c].
                installedApps.forEach { installedApp ->
                    val marketApp = marketAppsMap[installedApp.packageName]
                    if (marketApp != null) {
                        inMarket.add(installedApp to marketApp)
                    } else {
                        notInMarket.add(installedApp)
                    }
                }

                // Создаём список для отображения
                val displayList = mutableListOf<Any>()
                // A header string is added only for a non-empty group, so the example above
                // becomes five items: header, (b, catalog b), header, a, c.
                if (inMarket.isNotEmpty()) {
                    displayList.add(getString(R.string.installed_apps_in_market))
                    displayList.addAll(inMarket)
                }
                if (notInMarket.isNotEmpty()) {
                    displayList.add(getString(R.string.installed_apps_not_in_market))
                    displayList.addAll(notInMarket)
                }

                // A whole new adapter is built for each load instead of updating the old one, and
                // it receives the same mutable map instance.
                adapter = InstalledAppsAdapter(displayList, marketAppsMap)
                recyclerView.adapter = adapter

                // The list is empty only when PackageHelper returned no apps, since every
                // installed app lands in one of the two groups.
                if (displayList.isEmpty()) {
                    emptyState.visibility = View.VISIBLE
                } else {
                    emptyState.visibility = View.GONE
                }

            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so that coroutine cancellation keeps propagating instead of being
                // logged and shown as a load error by the generic catch below.
                throw e
            } catch (e: Exception) {
                Log.e("InstalledAppsActivity", "Error loading apps", e)
                Toast.makeText(this@InstalledAppsActivity, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, on error and on cancellation, so the spinner never stays
                // visible.
                progressBar.visibility = View.GONE
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through unchanged; otherwise LanguageManager supplies the
        // context whose resources this activity uses.
        super.attachBaseContext(newBase?.let { LanguageManager.updateContext(it) })
    }

    // Адаптер
    private inner class InstalledAppsAdapter(
        private val items: List<Any>,
        private val marketApps: Map<String, App>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val TYPE_HEADER = 0
        private val TYPE_APP = 1

        /**
         * The type is chosen only by the runtime class: a String is a header, and anything else is
         * an app row, which matches the two kinds of entries the display list holds.
         */
        override fun getItemViewType(position: Int): Int {
            return when (items[position]) {
                is String -> TYPE_HEADER
                else -> TYPE_APP
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_HEADER) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_section_header, parent, false)
                HeaderViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_installed_app, parent, false)
                AppViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // A Pair is bound as a catalog match with the badge, and a bare InstalledAppInfo is
            // bound without one; entries of any other type bind nothing.
            when (val item = items[position]) {
                is String -> (holder as HeaderViewHolder).bind(item)
                is Pair<*, *> -> {
                    val installedApp = item.first as PackageHelper.InstalledAppInfo
                    val marketApp = item.second as App
                    (holder as AppViewHolder).bind(installedApp, marketApp, true)
                }
                is PackageHelper.InstalledAppInfo -> {
                    (holder as AppViewHolder).bind(item, null, false)
                }
            }
        }

        override fun getItemCount() = items.size

        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView = itemView.findViewById(R.id.section_title)
            fun bind(titleText: String) {
                title.text = titleText
            }
        }

        inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val icon: ImageView = itemView.findViewById(R.id.app_icon)
            private val name: TextView = itemView.findViewById(R.id.app_name)
            private val packageName: TextView = itemView.findViewById(R.id.app_package)
            private val version: TextView = itemView.findViewById(R.id.app_version)
            private val marketBadge: TextView = itemView.findViewById(R.id.market_badge)

            /**
             * Every view is set on each call because holders are recycled between positions.
             */
            fun bind(installedApp: PackageHelper.InstalledAppInfo, marketApp: App?, isInMarket: Boolean) {
                name.text = installedApp.appName
                packageName.text = installedApp.packageName
                // Falls back to the version code when there is no version name; for example, a
                // null name with code 42 shows "v42".
                version.text = installedApp.versionName ?: "v${installedApp.versionCode}"

                // Показываем бейдж маркета
                if (isInMarket && marketApp != null) {
                    marketBadge.visibility = View.VISIBLE
                    marketBadge.text = getString(R.string.in_market_badge)
                } else {
                    // Hiding the badge explicitly stops a recycled row that last showed a catalog
                    // app from keeping its badge.
                    marketBadge.visibility = View.GONE
                }

// Загрузка иконки с обработкой ошибок
try {
    val pm = itemView.context.packageManager
    // On API 33 and later the ApplicationInfoFlags overload is used, and older releases use the
    // deprecated int-flags call.
    val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getApplicationInfo(
            installedApp.packageName,
            PackageManager.ApplicationInfoFlags.of(0)
        )
    } else {
        @Suppress("DEPRECATION")
        pm.getApplicationInfo(installedApp.packageName, 0)
    }
    val drawable = pm.getApplicationIcon(appInfo)
    icon.setImageDrawable(drawable)
} catch (e: SecurityException) {
    // Each failure path sets the launcher foreground drawable, so a recycled row never keeps the
    // previous app's icon.
    Log.w("InstalledAppsActivity", "No permission to access ${installedApp.packageName}")
    icon.setImageResource(com.valbedex.appstore.R.drawable.ic_launcher_foreground)
} catch (e: PackageManager.NameNotFoundException) {
    Log.w("InstalledAppsActivity", "Package not found: ${installedApp.packageName}")
    icon.setImageResource(com.valbedex.appstore.R.drawable.ic_launcher_foreground)
} catch (e: Exception) {
    Log.e("InstalledAppsActivity", "Error loading icon for ${installedApp.packageName}", e)
    icon.setImageResource(com.valbedex.appstore.R.drawable.ic_launcher_foreground)
}

                // The listener is replaced on each bind, so it captures the arguments of the
                // current position.
                itemView.setOnClickListener {
                    if (isInMarket && marketApp != null) {
                        // Открываем детали приложения из маркета
                        AppDetailsActivity.start(itemView.context, marketApp)
                    } else {
                        // Для приложений не из маркета - открываем настройки системы
                        try {
                            // The package: URI opens the system details page for that package; any
                            // exception from startActivity, such as no activity able to handle it,
                            // shows a toast instead.
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = Uri.parse("package:${installedApp.packageName}")
                            itemView.context.startActivity(intent)
                        } catch (e: Exception) {
                            Toast.makeText(itemView.context, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Needs only a Context, because the screen loads all of its data itself.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, InstalledAppsActivity::class.java))
        }
    }
}
