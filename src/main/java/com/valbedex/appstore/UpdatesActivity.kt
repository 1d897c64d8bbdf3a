/*
 * Lists installed apps that have a newer version on the server and lets the user download, update,
 * open or cancel them. checkUpdates asks the server for this device's update entries and fetches
 * each app's full details one at a time. It keeps only apps whose installed version code is below
 * the server's, then shows either the list or an empty-state message. Adapter callbacks go through
 * handleAppAction and handleCancelDownload to AppActionHelper, and a finished download runs
 * checkUpdates again. The lateinit views and adapter are assigned in onCreate before the first
 * check, so every callback can use them.
 */
package com.valbedex.appstore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.model.App
import com.valbedex.appstore.ui.adapter.AppAdapter
import com.valbedex.appstore.util.AppActionHelper
import com.valbedex.appstore.util.DeviceIdHelper
import com.valbedex.appstore.util.LanguageManager
import com.valbedex.appstore.util.NetworkUtils
import com.valbedex.appstore.util.PackageHelper
import kotlinx.coroutines.launch

class UpdatesActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AppAdapter
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var emptyState: View
    private lateinit var emptyStateText: TextView
    private lateinit var progressBar: ProgressBar

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, UpdatesActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_updates)

        setupToolbar()

        recyclerView = findViewById(R.id.recycler_view)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        emptyState = findViewById(R.id.empty_state)
        emptyStateText = findViewById(R.id.empty_state_text)
        progressBar = findViewById(R.id.progress_bar)

        // The adapter starts with an empty list, and rows arrive later through updateData in
        // showUpdates.
        adapter = AppAdapter(
            emptyList(),
            onItemClick = { app ->
                AppDetailsActivity.start(this, app)
            },
            onActionClick = { app, actionType ->
                handleAppAction(app, actionType)
            },
            onCancelDownload = { app ->
                handleCancelDownload(app)
            }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // A pull-to-refresh and the first load both go through checkUpdates, and each call
        // launches its own coroutine.
        swipeRefresh.setOnRefreshListener {
            checkUpdates()
        }

        checkUpdates()
    }

    /**
     * DOWNLOAD and UPDATE share one path, and every callback is keyed by package_name, so progress
     * and state land on the matching row only.
     */
    private fun handleAppAction(app: App, actionType: AppAdapter.ActionType) {
        when (actionType) {
            AppAdapter.ActionType.DOWNLOAD,
            AppAdapter.ActionType.UPDATE -> {
                AppActionHelper.downloadApp(
                    context = this,
                    app = app,
                    lifecycleScope = lifecycleScope,
                    onProgress = { progress ->
                        adapter.updateProgress(app.package_name, progress)
                    },
                    onComplete = {
                        adapter.clearDownloadState(app.package_name)
                        adapter.notifyDataSetChanged()
                        // Refresh updates list
                        checkUpdates()
                    },
                    onStart = {
                        adapter.setDownloading(app.package_name, true)
                    },
                    onError = {
                        adapter.clearDownloadState(app.package_name)
                    }
                )
            }
            AppAdapter.ActionType.OPEN -> {
                AppActionHelper.openApp(this, app.package_name)
            }
            else -> {
                // Other actions are ignored
            }
        }
    }

    /**
     * The row's download state is cleared right after asking AppActionHelper to cancel, without
     * waiting for any result from it.
     */
    private fun handleCancelDownload(app: App) {
        AppActionHelper.cancelDownload(this, app.package_name)
        adapter.clearDownloadState(app.package_name)
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.updates_title)

        // The up arrow finishes this activity directly instead of relying on a declared parent
        // activity.
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun checkUpdates() {
        // Both the list and the empty state are hidden while loading, so only the spinner shows;
        // the result then decides which view becomes visible again.
        swipeRefresh.isRefreshing = true
        progressBar.visibility = View.VISIBLE
        emptyState.visibility = View.GONE
        recyclerView.visibility = View.GONE

        lifecycleScope.launch {
            try {
                val deviceId = DeviceIdHelper.getDeviceId(this@UpdatesActivity)
                val response = ApiClient.service.checkUpdates(deviceId = deviceId)

                // Success needs both an HTTP success code and a true success flag in the body;
                // anything else falls to the generic server-error message.
                if (response.isSuccessful && response.body()?.success == true) {
                    val updates = response.body()?.updates

                    if (updates.isNullOrEmpty()) {
                        showEmptyState(getString(R.string.toast_updates_none))
                    } else {
                        // Fetch full app details for updates
                        val apps = mutableListOf<App>()
                        // Each update entry is a map, and entries without a String package_name
                        // are skipped. Details are fetched one request after another, each inside
                        // its own try, so one failing app is logged and skipped while the rest
                        // still load.
                        for (update in updates) {
                            val packageName = update["package_name"] as? String ?: continue
                            try {
                                val appResponse = ApiClient.service.getApp(packageName = packageName)
                                if (appResponse.isSuccessful && appResponse.body()?.success == true) {
                                    appResponse.body()?.app?.let { app ->
                                        // Verify update is needed
                                        val installed = PackageHelper.getInstalledVersionCode(this@UpdatesActivity, app.package_name)
                                        // A server version code of 14 is kept when the installed
                                        // code is 12 and dropped when it is 14. A negative
                                        // installed code is never kept.
                                        if (installed >= 0 && installed < app.version_code) {
                                            apps.add(app)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e("UpdatesActivity", "Error loading app $packageName", e)
                            }
                        }

                        // The server can list updates that all fail the version check, and then
                        // the same "none" message is shown as for an empty server list.
                        if (apps.isEmpty()) {
                            showEmptyState(getString(R.string.toast_updates_none))
                        } else {
                            showUpdates(apps)
                            Toast.makeText(
                                this@UpdatesActivity,
                                getString(R.string.toast_updates_available, apps.size),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    showEmptyState(
                        getString(
                            R.string.toast_updates_error,
                            "Server error"
                        )
                    )
                }

            } catch (e: Exception) {
                // Network failures get a message from NetworkUtils, and other exceptions use their
                // own message or "Unknown error".
                if (NetworkUtils.isNetworkError(e)) {
                    showEmptyState(getString(R.string.toast_updates_error, NetworkUtils.getNetworkErrorMessage(e)))
                } else {
                    showEmptyState(
                        getString(
                            R.string.toast_updates_error,
                            e.message ?: "Unknown error"
                        )
                    )
                }
            } finally {
                // The finally block runs after success and failure alike, so the spinner and
                // refresh indicator always stop. List and empty-state visibility is left to the
                // show methods.
                swipeRefresh.isRefreshing = false
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * showUpdates and showEmptyState each make one of the two views visible and hide the other, so
     * the two views never show at once.
     */
    private fun showUpdates(apps: List<App>) {
        adapter.updateData(apps)
        recyclerView.visibility = View.VISIBLE
        emptyState.visibility = View.GONE
    }

    private fun showEmptyState(message: String) {
        emptyStateText.text = message
        emptyState.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    override fun attachBaseContext(newBase: Context?) {
        // The base context is passed through LanguageManager.updateContext before it is attached,
        // so getString on this screen uses the returned context; a null base is passed on as null.
        super.attachBaseContext(newBase?.let { LanguageManager.updateContext(it) })
    }
}
