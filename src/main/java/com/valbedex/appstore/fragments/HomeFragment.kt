/*
 * Shows the store's apps as a list with category pills and a search box above it, and filters that
 * list in memory. The app list arrives either through setApps, called by other code, or through
 * loadCategories, which runs on pull-to-refresh or on resume when a retry flag is set. Both paths
 * store allApps, work out the category list, rebuild the pills and refilter. Every change to
 * selectedCategory or searchQuery ends in updateAppsList, which applies both filters and hands the
 * result to the adapter. Voice input comes from the system recognizer or VoiceSearchHelper and is
 * written into the search field, while download, open and cancel actions go through
 * AppActionHelper and are tracked in the adapter by package name.
 */
package com.valbedex.appstore.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.valbedex.appstore.AppDetailsActivity
import com.valbedex.appstore.R
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.model.App
import com.valbedex.appstore.ui.adapter.AppAdapter
import com.valbedex.appstore.util.AppActionHelper
import com.valbedex.appstore.util.NetworkUtils
import com.valbedex.appstore.util.SearchMatcher
import com.valbedex.appstore.util.TranslationHelper
import com.valbedex.appstore.util.VoiceSearchHelper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class HomeFragment : Fragment() {

    private lateinit var categoriesContainer: LinearLayout
    private lateinit var appsRecyclerView: RecyclerView
    private lateinit var swipeRefresh: androidx.swiperefreshlayout.widget.SwipeRefreshLayout
    private lateinit var appsAdapter: AppAdapter
    private lateinit var searchInput: EditText
    /**
     * The full list as last loaded; filtering never changes it, and each load replaces it
     * completely.
     */
    private var allApps: List<App> = emptyList()
    /**
     * Distinct, sorted, non-null categories taken from allApps, so an app whose category is null
     * appears only under the "All" pill.
     */
    private var categories: List<String> = emptyList()
    /**
     * Null means the "All" pill is selected; createCategoryButton compares it with == against each
     * pill's category, so null matches the "All" pill.
     */
    private var selectedCategory: String? = null
    /**
     * Kept trimmed; an empty value turns off the text filter.
     */
    private var searchQuery: String = ""
    /**
     * Created in onCreate because an activity-result launcher has to be registered while the
     * fragment is being created, before it is started.
     */
    private lateinit var voiceSearchLauncher: ActivityResultLauncher<Intent>

    companion object {
        // Sent with requestPermissions and checked again in onRequestPermissionsResult to
        // recognise this request.
        private const val REQUEST_RECORD_AUDIO = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancelled recognitions are ignored, and only the first (top) hypothesis in EXTRA_RESULTS
        // is used.
        voiceSearchLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            val matches = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).orEmpty()
            val text = matches.firstOrNull()?.trim()
            // The result can arrive before onViewCreated has set searchInput. setText also fires
            // the TextWatcher added in onViewCreated.
            if (!text.isNullOrEmpty() && ::searchInput.isInitialized) {
                searchInput.setText(text)
                searchInput.setSelection(text.length)
                searchQuery = text
                updateAppsList()
            } else if (text.isNullOrEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.voice_search_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Use the categories layout which includes both category pills and apps list
        return inflater.inflate(R.layout.fragment_categories, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lateinit views are set only here, which is why code that may run earlier checks
        // isInitialized.
        categoriesContainer = view.findViewById(R.id.categories_container)
        appsRecyclerView = view.findViewById(R.id.apps_recycler)
        searchInput = view.findViewById(R.id.search_input)
        // Pull-to-refresh
        swipeRefresh = view.findViewById(R.id.swipe_refresh)
        // The mic button is shown only when the system recognizer is available, and the safe call
        // tolerates a layout that has no mic button.
        view.findViewById<android.widget.ImageButton>(R.id.search_mic)?.apply {
            visibility = if (VoiceSearchHelper.isGoogleVoiceAvailable(requireContext())) View.VISIBLE else View.GONE
        }

        // The adapter starts empty and is filled only by updateAppsList.
        appsAdapter = AppAdapter(
            emptyList(),
            onItemClick = { app ->
                AppDetailsActivity.start(requireContext(), app)
            },
            onActionClick = { app, action ->
                handleAppAction(app, action)
            },
            onCancelDownload = { app ->
                handleCancelDownload(app)
            }
        )

        appsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        appsRecyclerView.adapter = appsAdapter
        swipeRefresh.setOnRefreshListener { loadCategories() }

        // Set up search functionality
        searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit refilters at once, and trimming makes a query of only spaces count as
            // empty.
            override fun afterTextChanged(s: android.text.Editable?) {
                searchQuery = s?.toString()?.trim() ?: ""
                updateAppsList()
            }
        })
        view.findViewById<android.widget.ImageButton>(R.id.search_mic)?.setOnClickListener {
            startVoiceSearch()
        }

        // Show pull-to-refresh loading indicator while data is being fetched
        swipeRefresh.isRefreshing = true
    }

    /**
     * If this is called before the view exists, it returns without storing anything, so those apps
     * are lost. For example, categories Games, null, Tools, Games give the list [Games, Tools].
     */
    fun setApps(apps: List<App>) {
        if (!::appsRecyclerView.isInitialized) return
        allApps = apps
        categories = apps.mapNotNull { it.category }.distinct().sorted()
        updateCategories()
        updateAppsList()
        // Stop pull-to-refresh indicator after data is loaded
        swipeRefresh.isRefreshing = false
    }

    /**
     * Without the microphone permission it asks for it first, and onRequestPermissionsResult
     * starts the recognition once the permission is granted.
     */
    private fun startVoiceSearch() {
        if (!VoiceSearchHelper.hasRecordAudioPermission(requireContext())) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            return
        }
        startNativeVoiceSearch()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // Only one permission was requested, so only the first result is checked; an empty
            // array, which a cancelled request returns, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startNativeVoiceSearch()
            } else {
                Toast.makeText(requireContext(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startNativeVoiceSearch() {
        // The system recognizer activity is used when available; otherwise the VoiceSearchHelper
        // listener is used.
        if (VoiceSearchHelper.isGoogleVoiceAvailable(requireContext())) {
            voiceSearchLauncher.launch(VoiceSearchHelper.createRecognizerIntent(requireContext()))
            return
        }
        VoiceSearchHelper.startListening(
            requireContext(),
            onResult = { text ->
                if (::searchInput.isInitialized) {
                    searchInput.setText(text)
                    searchInput.setSelection(text.length)
                    // On this path the raw text goes into the field, but the query is stored
                    // trimmed.
                    searchQuery = text.trim()
                    updateAppsList()
                }
            },
            onError = { message ->
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the reload starts, so each time it is set causes exactly one
        // reload.
        val prefs = requireContext().getSharedPreferences("appstore_prefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean("should_retry_auth", false)) {
            prefs.edit().putBoolean("should_retry_auth", false).apply()
            loadCategories()
        }
    }

    private fun handleAppAction(app: App, action: AppAdapter.ActionType) {
        when (action) {
            // Download and update use the same flow, and the adapter's progress state is keyed by
            // package_name.
            AppAdapter.ActionType.DOWNLOAD, AppAdapter.ActionType.UPDATE -> {
                AppActionHelper.downloadApp(
                    context = requireContext(),
                    app = app,
                    lifecycleScope = viewLifecycleOwner.lifecycleScope,
                    onProgress = { progress -> appsAdapter.updateProgress(app.package_name, progress) },
                    onComplete = {
                        appsAdapter.clearDownloadState(app.package_name)
                        appsAdapter.notifyDataSetChanged()
                    },
                    onStart = {
                        appsAdapter.setDownloading(app.package_name, true)
                    },
                    onError = {
                        appsAdapter.clearDownloadState(app.package_name)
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
     * The row's download state is cleared straight away, without waiting for the cancellation to
     * be confirmed.
     */
    private fun handleCancelDownload(app: App) {
        AppActionHelper.cancelDownload(requireContext(), app.package_name)
        appsAdapter.clearDownloadState(app.package_name)
    }

    /**
     * When offline, the list is emptied and only the "All" pill stays.
     */
    private fun loadCategories() {
        // Check if we have internet availability first
        if (!NetworkUtils.isInternetAvailable(requireContext())) {
            // Clear and update UI immediately
            allApps = emptyList()
            categories = emptyList()
            updateCategories()
            updateAppsList()
            swipeRefresh.isRefreshing = false
            return
        }

        swipeRefresh.isRefreshing = true

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.service.getApps()
                // A failed or unsuccessful response keeps the earlier data, and the finally block
                // still turns off the spinner.
                if (response.isSuccessful && response.body()?.success == true) {
                    allApps = response.body()?.apps ?: emptyList()
                    categories = allApps.mapNotNull { it.category }.distinct().sorted()
                    updateCategories()
                    updateAppsList()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Check if it's a network-related error
                if (NetworkUtils.isNetworkError(e)) {
                    // Clear and update UI immediately
                    allApps = emptyList()
                    categories = emptyList()
                    updateCategories()
                    updateAppsList()
                } else {
                    val errorMsg = NetworkUtils.getNetworkErrorMessage(e)
                    // If activity is null, the fragment is detached and no toast is shown.
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), getString(R.string.toast_generic_error, errorMsg), Toast.LENGTH_SHORT).show()
                    }
                }
            } finally {
                // Placed in finally so the spinner stops on success, failure and cancellation
                // alike.
                swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun updateCategories() {
        // The pills are rebuilt from scratch each time, with "All" first and then the categories
        // in sorted order, so the selected styling is worked out again.
        categoriesContainer.removeAllViews()
        
        // Add "All" category
        val allButton = createCategoryButton(null, getString(R.string.category_all))
        categoriesContainer.addView(allButton)

        // Add other categories
        categories.forEach { category ->
            val button = createCategoryButton(category, TranslationHelper.translateCategory(requireContext(), category))
            categoriesContainer.addView(button)
        }
    }

    private fun createCategoryButton(category: String?, text: String): MaterialButton {
        // Inflate the category pill as a MaterialButton
        val inflater = LayoutInflater.from(requireContext())
        val button = inflater.inflate(R.layout.item_category, categoriesContainer, false) as MaterialButton
        button.text = text

        // Set selected or unselected style
        if (category == selectedCategory) {
            button.background = ContextCompat.getDrawable(requireContext(), R.drawable.liquid_glass_category_selected)
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            button.strokeWidth = 0
        } else {
            button.background = ContextCompat.getDrawable(requireContext(), R.drawable.liquid_glass_category_unselected)
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            button.strokeWidth = 0
        }

        // Clicking a pill rebuilds every pill so the highlight moves to it, then refilters the
        // list.
        button.setOnClickListener {
            selectedCategory = category
            updateCategories()
            updateAppsList()
        }

        return button
    }

    /**
     * The category filter runs first, then the search. For example, category Tools with query
     * "note" keeps only the Tools apps that SearchMatcher accepts for "note".
     */
    private fun updateAppsList() {
        var filtered = if (selectedCategory == null) {
            allApps
        } else {
            allApps.filter { it.category == selectedCategory }
        }
        if (searchQuery.isNotEmpty()) {
            filtered = filtered.filter { SearchMatcher.matches(it, searchQuery) }
        }
        appsAdapter.updateData(filtered)
    }
    
    /**
     * The selection is set from outside; a category that is not in the list highlights no pill and
     * leaves the list empty.
     */
    fun filterByCategory(category: String?) {
        selectedCategory = category
        updateCategories()
        updateAppsList()
    }
}
