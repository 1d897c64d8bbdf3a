package com.valbedex.appstore.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.valbedex.appstore.AppDetailsActivity
import com.valbedex.appstore.MainActivity
import com.valbedex.appstore.VoiceSearchDialog
import com.valbedex.appstore.data.model.App
import com.valbedex.appstore.databinding.FragmentSearchBinding
import com.valbedex.appstore.ui.adapter.AppAdapter
import com.valbedex.appstore.util.AppActionHelper
import com.valbedex.appstore.util.SearchMatcher

/**
 * The search tab: the catalogue that MainActivity hands over, filtered by every word of the query.
 */
class SearchFragment : Fragment() {

    private var binding: FragmentSearchBinding? = null
    private var allApps: List<App> = emptyList()
    private lateinit var adapter: AppAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentSearchBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        adapter = AppAdapter(
            emptyList(),
            onItemClick = { app -> AppDetailsActivity.start(requireContext(), app) },
            onActionClick = { app, action ->
                if (action == AppAdapter.ActionType.OPEN) {
                    AppActionHelper.openApp(requireContext(), app.package_name)
                } else {
                    AppActionHelper.downloadApp(
                        context = requireContext(),
                        app = app,
                        lifecycleScope = viewLifecycleOwner.lifecycleScope,
                        onProgress = { progress -> adapter.updateProgress(app.package_name, progress) },
                        onComplete = { adapter.clearDownloadState(app.package_name) },
                        onStart = { adapter.setDownloading(app.package_name, true) },
                        onError = { adapter.clearDownloadState(app.package_name) }
                    )
                }
            },
            onCancelDownload = { app ->
                AppActionHelper.cancelDownload(requireContext(), app.package_name)
                adapter.clearDownloadState(app.package_name)
            }
        )
        b.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        b.recyclerView.adapter = adapter
        b.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = filter()
        })
        b.searchMic.setOnClickListener {
            VoiceSearchDialog().apply {
                setOnResultListener { text ->
                    binding?.searchInput?.setText(text)
                    binding?.searchInput?.setSelection(text.length)
                }
            }.show(childFragmentManager, "voice_search")
        }
        filter()
        // MainActivity hands the catalogue only to a search view that already exists, so a new
        // view asks it for a load that reaches this one.
        if (allApps.isEmpty()) (activity as? MainActivity)?.loadAppsForFragments()
    }

    fun setApps(apps: List<App>) {
        allApps = apps
        filter()
    }

    private fun filter() {
        val b = binding ?: return
        val query = b.searchInput.text.toString().trim()
        val filtered = if (query.isEmpty()) allApps else allApps.filter { SearchMatcher.matches(it, query) }
        adapter.updateData(filtered)
        b.emptyState.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        b.recyclerView.visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
