/*
 * Lists the apps whose server version is newer than the installed one, and runs their updates one
 * at a time or as a chain. checkUpdates asks the server for this device's updates and fetches each
 * app's full record. It keeps only apps installed at a lower version code, then fills the adapter
 * and the count header. Row buttons go through handleAppAction, which starts a download through
 * AppActionHelper and feeds progress, completion and errors back into the adapter's row state.
 * Update-all fills pendingUpdates, and updateNextPending starts one app; each download's
 * completion or error callback starts the next, and a cancel empties the queue.
 */
package com.valbedex.appstore.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valbedex.appstore.AppDetailsActivity
import com.valbedex.appstore.NoInternetActivity
import com.valbedex.appstore.R
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.model.App
import com.valbedex.appstore.ui.adapter.AppAdapter
import com.valbedex.appstore.util.AppActionHelper
import com.valbedex.appstore.util.DeviceIdHelper
import com.valbedex.appstore.util.NetworkUtils
import com.valbedex.appstore.util.PackageHelper
import kotlinx.coroutines.launch

class UpdatesFragment : Fragment() {
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var adapter: AppAdapter
    private lateinit var updatesHeader: LinearLayout
    private lateinit var updatesCountText: TextView
    private lateinit var btnUpdateAll: Button
    /**
     * The last filtered list from a successful check, which update-all copies and the header
     * counts. A failed or unsuccessful check leaves it unchanged.
     */
    private var appsWithUpdates: List<App> = emptyList()
    /** What update-all has still to download: one download runs at a time, so one after another. */
    private var pendingUpdates: List<App> = emptyList()
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_updates, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        recyclerView = view.findViewById(R.id.recycler_view)
        swipeRefresh = view.findViewById(R.id.swipe_refresh)
        updatesHeader = view.findViewById(R.id.updates_header)
        updatesCountText = view.findViewById(R.id.updates_count_text)
        btnUpdateAll = view.findViewById(R.id.btn_update_all)
        
        // Starts empty until checkUpdates supplies data; row taps open the details screen, and
        // action and cancel buttons go to the handlers below.
        adapter = AppAdapter(
            apps = emptyList(),
            onItemClick = { app ->
                AppDetailsActivity.start(requireContext(), app)
            },
            onActionClick = { app, actionType ->
                handleAppAction(app, actionType)
            },
            onCancelDownload = { app ->
                handleCancelDownload(app)
            }
        )
        
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        (recyclerView.itemAnimator as? DefaultItemAnimator)?.apply {
            changeDuration = 180
            moveDuration = 180
        }
        
        swipeRefresh.setOnRefreshListener {
            checkUpdates()
        }

        btnUpdateAll.setOnClickListener {
            updateAllApps()
        }
        
        // The first check runs as soon as the views are bound, so the list fills without a pull to
        // refresh.
        checkUpdates()
    }
    
    /**
     * DOWNLOAD and UPDATE share one path and other action types do nothing. onComplete clears the
     * row, re-runs checkUpdates so the finished app drops off the list, and advances the queue.
     * onError also advances the queue, so one failed app does not stop an update-all. Outside an
     * update-all the queue is empty and updateNextPending returns at once. A single row's download
     * that finishes during an update-all also starts the next queued app.
     */
    private fun handleAppAction(app: App, actionType: AppAdapter.ActionType) {
        when (actionType) {
            AppAdapter.ActionType.DOWNLOAD, AppAdapter.ActionType.UPDATE -> {
                AppActionHelper.downloadApp(
                    context = requireContext(),
                    app = app,
                    lifecycleScope = viewLifecycleOwner.lifecycleScope,
                    onProgress = { progress ->
                        adapter.updateProgress(app.package_name, progress)
                    },
                    onComplete = {
                        adapter.clearDownloadState(app.package_name)
                        checkUpdates()
                        updateNextPending()
                    },
                    onStart = {
                        adapter.setDownloading(app.package_name, true)
                    },
                    onError = {
                        adapter.clearDownloadState(app.package_name)
                        updateNextPending()
                    }
                )
            }
            AppAdapter.ActionType.OPEN -> {
                AppActionHelper.openApp(requireContext(), app.package_name)
            }
            else -> {}
        }
    }
    
    /**
     * The queue is emptied before the row is cleared, so no later callback can start another app.
     */
    private fun handleCancelDownload(app: App) {
        AppActionHelper.cancelDownload(requireContext(), app.package_name)
        // A cancel also ends an update-all. The row is cleared at once, regardless of what
        // cancelDownload reports.
        pendingUpdates = emptyList()
        adapter.clearDownloadState(app.package_name)
    }

    /**
     * Returns without a toast when the last check found nothing. With three apps, the queue takes
     * all three and the first starts at once, leaving two.
     */
    private fun updateAllApps() {
        if (appsWithUpdates.isEmpty()) return
        
        Toast.makeText(
            requireContext(),
            getString(R.string.toast_updating_all),
            Toast.LENGTH_SHORT
        ).show()
        
        pendingUpdates = appsWithUpdates
        updateNextPending()
    }

    /**
     * The head is removed before it starts, so the callbacks of that download see only the rest.
     * For [A, B, C], A starts with [B, C] left, A's completion starts B with [C] left, and after C
     * the next call finds the queue empty and stops.
     */
    private fun updateNextPending() {
        val next = pendingUpdates.firstOrNull() ?: return
        pendingUpdates = pendingUpdates.drop(1)
        handleAppAction(next, AppAdapter.ActionType.UPDATE)
    }
    
    override fun onResume() {
        super.onResume()
        
        // Check if we should retry authentication
        val prefs = requireContext().getSharedPreferences("appstore_prefs", Context.MODE_PRIVATE)
        // The flag is cleared before acting on it, so returning to the fragment handles each
        // setting of the flag only once. With a connection the list is re-checked; otherwise the
        // no-internet screen opens.
        if (prefs.getBoolean("should_retry_auth", false)) {
            prefs.edit().putBoolean("should_retry_auth", false).apply()
            
            if (NetworkUtils.isInternetAvailable(requireContext())) {
                checkUpdates()
            } else {
                activity?.runOnUiThread {
                    NoInternetActivity.start(requireContext(), returnOnBack = true)
                }
            }
        }
    }
    
    /**
     * The spinner is turned on here and off in finally for every outcome. This includes an
     * unsuccessful response, which otherwise changes nothing on screen. The coroutine runs in the
     * view lifecycle scope, so it is cancelled when the view is destroyed.
     */
    private fun checkUpdates() {
        swipeRefresh.isRefreshing = true
        
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val deviceId = DeviceIdHelper.getDeviceId(requireContext())
                val response = ApiClient.service.checkUpdates(deviceId = deviceId)
                
                if (response.isSuccessful && response.body()?.success == true) {
                    val updates = response.body()?.updates
                    // A null or empty list clears the adapter, hides the header and reports that
                    // no updates were found.
                    if (updates.isNullOrEmpty()) {
                        appsWithUpdates = emptyList()
                        updatesHeader.visibility = View.GONE
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.toast_updates_none),
                            Toast.LENGTH_SHORT
                        ).show()
                        adapter.updateData(emptyList())
                    } else {
                        // Get full app objects
                        val apps = mutableListOf<App>()
                        val context = requireContext()
                        for (update in updates) {
                            // Each entry is read as a map, and an entry without a String under
                            // package_name is skipped.
                            val packageName = update["package_name"] as? String ?: continue
                            // Apps are fetched one after another, and a failure for one app is
                            // logged and skipped rather than ending the whole check.
                            try {
                                val appResponse = ApiClient.service.getApp(packageName = packageName)
                                if (appResponse.isSuccessful && appResponse.body()?.success == true) {
                                    appResponse.body()?.app?.let { app ->
                                        // Verify app is actually installed and has newer version
                                        val versionCode = PackageHelper.getInstalledVersionCode(
                                            context,
                                            app.package_name
                                        )
                                        // An app is kept only when the installed code is zero or
                                        // more and below the server's version_code. Installed 12
                                        // against server 14 is kept, while 14 against 14 or any
                                        // negative result is dropped.
                                        if (versionCode >= 0 && versionCode < app.version_code) {
                                            apps.add(app)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e("UpdatesFragment", "Error loading app $packageName", e)
                            }
                        }
                        
                        // This is reached even if every fetch failed, in which case the list is
                        // empty and the header is hidden by the else branch.
                        appsWithUpdates = apps
                        adapter.updateData(appsWithUpdates)
                        
                        // Show header with count
                        if (appsWithUpdates.isNotEmpty()) {
                            updatesHeader.visibility = View.VISIBLE
                            updatesCountText.text = getString(R.string.updates_available_count, appsWithUpdates.size)
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.toast_updates_available, appsWithUpdates.size),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            updatesHeader.visibility = View.GONE
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.toast_updates_none),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Network errors open the no-internet screen, which returns on back; any other
                // exception shows a toast with the text from getNetworkErrorMessage.
                if (NetworkUtils.isNetworkError(e)) {
                    activity?.runOnUiThread {
                        NoInternetActivity.start(requireContext(), returnOnBack = true)
                    }
                } else {
                    val errorMsg = NetworkUtils.getNetworkErrorMessage(e)
                    activity?.runOnUiThread {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.toast_updates_error, errorMsg),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } finally {
                swipeRefresh.isRefreshing = false
            }
        }
    }
}
