/*
 * Shows a list of blog posts fetched from the API, with pull-to-refresh and an empty-state panel
 * shown in place of the list. onViewCreated binds the views, attaches an adapter that starts empty
 * and runs loadPosts once, and each swipe runs loadPosts again. loadPosts writes results to both
 * the posts field and the adapter, and showEmptyState swaps which of the list and the panel is
 * visible.
 */
package com.valbedex.appstore.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valbedex.appstore.R
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.model.BlogPost
import com.valbedex.appstore.ui.adapter.NewsAdapter
import com.valbedex.appstore.util.NetworkUtils
import kotlinx.coroutines.launch

class NewsFragment : Fragment() {
    private var posts: List<BlogPost> = emptyList()
    private lateinit var adapter: com.valbedex.appstore.ui.adapter.NewsAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var emptyState: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.news_recycler)
        swipeRefresh = view.findViewById(R.id.swipe_refresh)
        emptyState = view.findViewById(R.id.empty_state)

        // The adapter begins with no items, and loadPosts later replaces its contents through
        // updatePosts rather than creating a new adapter.
        adapter = com.valbedex.appstore.ui.adapter.NewsAdapter(emptyList())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        swipeRefresh.setOnRefreshListener { loadPosts() }

        loadPosts()
    }

    private fun loadPosts() {
        // With no connection the request is skipped: the list is cleared, the empty state is shown
        // and any running spinner is stopped.
        if (!NetworkUtils.isInternetAvailable(requireContext())) {
            posts = emptyList()
            adapter.updatePosts(emptyList())
            showEmptyState(true)
            swipeRefresh.isRefreshing = false
            return
        }

        // This is set by hand because the first load comes from onViewCreated, not from a swipe
        // gesture.
        swipeRefresh.isRefreshing = true

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.service.getPosts()
                // Both the HTTP status and the body's success flag must hold, so a null body fails
                // the check and falls to the empty state.
                if (response.isSuccessful && response.body()?.success == true) {
                    posts = response.body()?.posts ?: emptyList()

                    adapter.updatePosts(posts)

                    showEmptyState(posts.isEmpty())

                } else {
                    posts = emptyList()
                    adapter.updatePosts(emptyList())
                    showEmptyState(true)
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Let coroutine cancellation propagate
                throw e
            } catch (e: Exception) {
                // Network failures end the same way as having no connection, with a cleared list
                // and the empty state. Any other error only shows a toast and leaves the previous
                // posts and visibility as they were.
                if (NetworkUtils.isNetworkError(e)) {
                    posts = emptyList()
                    adapter.updatePosts(emptyList())
                    showEmptyState(true)
                } else {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.toast_generic_error, e.message ?: "Unknown error"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                // This runs on every outcome, including the rethrown cancellation, so the spinner
                // does not stay on after a load ends.
                swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun showEmptyState(show: Boolean) {
        // This guards against calls made before onViewCreated has bound the views, and in that
        // case nothing changes.
        if (::emptyState.isInitialized && ::recyclerView.isInitialized) {
            emptyState.visibility = if (show) View.VISIBLE else View.GONE
            recyclerView.visibility = if (show) View.GONE else View.VISIBLE
        }
    }
}
