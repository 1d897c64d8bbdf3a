/*
 * Shows one publisher's profile: a header with avatar, name, stats, description and website link,
 * plus two tabs listing the publisher's apps and news posts. The activity is started with a
 * publisher id, and onCreate rejects a missing id before wiring views. It then starts two
 * independent coroutines, one loading the profile with its apps and one loading posts. Both
 * results land in shared fields (publisher, apps, posts) that switchTab also reads. Both loads and
 * switchTab drive the same empty-state view, guarded by activeTab.
 */
package com.valbedex.appstore

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.valbedex.appstore.data.api.ApiClient
import com.valbedex.appstore.data.model.App
import com.valbedex.appstore.data.model.BlogPost
import com.valbedex.appstore.data.model.Publisher
import com.valbedex.appstore.ui.adapter.AppAdapter
import com.valbedex.appstore.ui.adapter.NewsAdapter
import com.valbedex.appstore.util.AppActionHelper
import com.valbedex.appstore.util.LanguageManager

import kotlinx.coroutines.launch

class PublisherActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key that carries the publisher id; onCreate reads it with a default of 0.
         */
        const val EXTRA_PUBLISHER_ID = "extra_publisher_id"

        /**
         * Builds the explicit intent for this screen; a publisherId of 0 makes the new activity
         * close immediately.
         */
        fun start(context: Context, publisherId: Int) {
            val intent = Intent(context, PublisherActivity::class.java)
            intent.putExtra(EXTRA_PUBLISHER_ID, publisherId)
            context.startActivity(intent)
        }
    }

    /**
     * Stays null until loadPublisherData gets a successful response; updateUI does nothing while
     * it is null.
     */
    private var publisher: Publisher? = null
    /**
     * Cached so switchTab can decide the empty state from memory without refetching.
     */
    private var apps: List<App> = emptyList()
    private var posts: List<BlogPost> = emptyList()
    private lateinit var appsAdapter: AppAdapter
    private lateinit var postsAdapter: NewsAdapter

    private lateinit var toolbarTitle: TextView
    private lateinit var publisherAvatar: ImageView
    private lateinit var publisherAvatarPlaceholder: TextView
    private lateinit var publisherName: TextView
    private lateinit var publisherDescription: TextView
    private lateinit var publisherWebsite: TextView
    private lateinit var publisherStats: TextView
    private lateinit var appsRecycler: RecyclerView
    private lateinit var postsRecycler: RecyclerView
    private lateinit var tabApps: MaterialButton
    private lateinit var tabPosts: MaterialButton
    private lateinit var emptyState: View
    private lateinit var emptyText: TextView

    /**
     * Only the value "apps" is matched explicitly; any other string is handled as the posts tab.
     */
    private var activeTab = "apps"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publisher)

        // A missing extra yields 0, which is treated as invalid and ends the screen before any
        // view or network work.
        val publisherId = intent.getIntExtra(EXTRA_PUBLISHER_ID, 0)
        if (publisherId == 0) {
            finish()
            return
        }

        // setupViews must run first, because both loaders touch the lateinit adapters and views it
        // assigns.
        setupViews()
        // The two loaders run concurrently and may finish in either order; each one checks
        // activeTab before touching the shared empty state.
        loadPublisherData(publisherId)
        loadPosts(publisherId)
    }

    private fun setupViews() {
        toolbarTitle = findViewById(R.id.toolbar_title)
        publisherAvatar = findViewById(R.id.publisher_avatar)
        publisherAvatarPlaceholder = findViewById(R.id.publisher_avatar_placeholder)
        publisherName = findViewById(R.id.publisher_name)
        publisherDescription = findViewById(R.id.publisher_description)
        publisherWebsite = findViewById(R.id.publisher_website)
        publisherStats = findViewById(R.id.publisher_stats)
        appsRecycler = findViewById(R.id.publisher_apps_recycler)
        postsRecycler = findViewById(R.id.publisher_posts_recycler)
        tabApps = findViewById(R.id.tab_apps)
        tabPosts = findViewById(R.id.tab_posts)
        emptyState = findViewById(R.id.empty_state)
        emptyText = findViewById(R.id.empty_text)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        appsRecycler.layoutManager = LinearLayoutManager(this)
        // Starts empty and is filled by updateUI; a row tap opens the details screen, and button
        // taps go through handleAppAction.
        appsAdapter = AppAdapter(emptyList(), { app -> AppDetailsActivity.start(this, app) }, onActionClick = { app, action ->
            handleAppAction(app, action)
        })
        appsRecycler.adapter = appsAdapter

        postsRecycler.layoutManager = LinearLayoutManager(this)
        // Starts empty; loadPosts fills it through updatePosts.
        postsAdapter = NewsAdapter(emptyList())
        postsRecycler.adapter = postsAdapter

        // The tab buttons only change visibility and styling; no data is reloaded on a switch.
        tabApps.setOnClickListener { switchTab("apps") }
        tabPosts.setOnClickListener { switchTab("posts") }
    }

    // Highlights the selected tab with a translucent white background and dims the other one
    private fun switchTab(tab: String) {
        activeTab = tab
        // Both branches restyle both buttons, so calling this repeatedly with the same tab leaves
        // the same result.
        if (tab == "apps") {
            tabApps.setBackgroundColor(0x33FFFFFF.toInt())
            tabApps.setTextColor(resources.getColor(R.color.white, theme))
            tabPosts.setBackgroundColor(Color.TRANSPARENT)
            // The literal exceeds Int range and is typed as Long, so toInt is needed to get the
            // signed ARGB int that setTextColor takes.
            tabPosts.setTextColor(0xCCFFFFFF.toInt())
            appsRecycler.visibility = View.VISIBLE
            postsRecycler.visibility = View.GONE
            // Before the publisher load returns, apps is still empty, so the apps tab briefly
            // shows the no-apps message.
            updateEmptyState(apps.isEmpty(), getString(R.string.no_apps))
        } else {
            tabPosts.setBackgroundColor(0x33FFFFFF.toInt())
            tabPosts.setTextColor(resources.getColor(R.color.white, theme))
            tabApps.setBackgroundColor(Color.TRANSPARENT)
            tabApps.setTextColor(0xCCFFFFFF.toInt())
            postsRecycler.visibility = View.VISIBLE
            appsRecycler.visibility = View.GONE
            updateEmptyState(posts.isEmpty(), getString(R.string.news_empty))
        }
    }

    /**
     * A single empty-state view serves both tabs, so callers must pass the message that fits the
     * visible tab.
     */
    private fun updateEmptyState(isEmpty: Boolean, message: String) {
        if (isEmpty) {
            emptyState.visibility = View.VISIBLE
            emptyText.text = message
        } else {
            emptyState.visibility = View.GONE
        }
    }

    private fun handleAppAction(app: App, action: AppAdapter.ActionType) {
        when (action) {
            // Download and update share one path; on completion the whole list is redrawn so row
            // buttons reflect the new install state.
            AppAdapter.ActionType.DOWNLOAD, AppAdapter.ActionType.UPDATE -> {
                AppActionHelper.downloadApp(this, app, lifecycleScope,
                    onComplete = { appsAdapter.notifyDataSetChanged() }
                )
            }
            // Opens by package name; any other action type is ignored.
            AppAdapter.ActionType.OPEN -> AppActionHelper.openApp(this, app.package_name)
            else -> {}
        }
    }

    private fun loadPublisherData(publisherId: Int) {
        // lifecycleScope cancels this request if the activity is destroyed first.
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.getPublisher(publisherId = publisherId)
                // Success needs both an HTTP 2xx and a true success flag in the body; anything
                // else is treated as failure.
                if (response.isSuccessful && response.body()?.success == true) {
                    publisher = response.body()?.publisher
                    apps = response.body()?.apps ?: emptyList()
                    updateUI()
                    // The empty state is only touched when the apps tab is showing, so it does not
                    // overwrite the posts tab's state.
                    if (activeTab == "apps") updateEmptyState(apps.isEmpty(), getString(R.string.no_apps))
                } else {
                    // Shows the server's error text when the body has one, otherwise a generic
                    // message, and then closes the screen.
                    Toast.makeText(this@PublisherActivity, response.body()?.error ?: getString(R.string.toast_generic_error), Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) {
                // Any thrown error, such as a network failure, also closes the screen, because the
                // page has nothing to show without a profile.
                Toast.makeText(this@PublisherActivity, getString(R.string.toast_generic_error), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun loadPosts(publisherId: Int) {
        // Unlike the profile load, a failed posts request is silent and leaves posts empty, so the
        // posts tab shows its empty message.
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.getPosts(publisherId = publisherId)
                if (response.isSuccessful && response.body()?.success == true) {
                    posts = response.body()?.posts ?: emptyList()
                    postsAdapter.updatePosts(posts)
                    // Same guard as in loadPublisherData, so a late response does not change the
                    // empty state while the apps tab is visible.
                    if (activeTab == "posts") updateEmptyState(posts.isEmpty(), getString(R.string.news_empty))
                }
            } catch (e: Exception) {}
        }
    }

    private fun updateUI() {
        val pub = publisher ?: return

        toolbarTitle.text = pub.name
        publisherName.text = pub.name

        if (!pub.avatar_url.isNullOrBlank()) {
            publisherAvatar.visibility = View.VISIBLE
            publisherAvatarPlaceholder.visibility = View.GONE
            Glide.with(this).load(pub.avatar_url).circleCrop().into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
            publisherAvatarPlaceholder.visibility = View.VISIBLE
            // Uses the first character of the name as a letter avatar; an empty name leaves the
            // placeholder blank.
            publisherAvatarPlaceholder.text = pub.name.take(1).uppercase()
        }

        // The count is passed twice: once to pick the plural form and once as the format argument.
        // For example, 1 selects the singular string and 5 the plural one.
        val appsText = resources.getQuantityString(R.plurals.apps_count, pub.apps_count, pub.apps_count)
        publisherStats.text = appsText + " • " + getString(R.string.downloads_format, pub.total_downloads)

        if (!pub.description.isNullOrBlank()) {
            publisherDescription.text = pub.description
            publisherDescription.visibility = View.VISIBLE
        } else {
            publisherDescription.visibility = View.GONE
        }

        if (!pub.website_url.isNullOrBlank()) {
            // The arrow is for display only; the click handler below parses the raw website_url.
            publisherWebsite.text = "${pub.website_url} →"
            publisherWebsite.visibility = View.VISIBLE
            publisherWebsite.setOnClickListener {
                // startActivity throws when no app can handle the URI, such as a browser for a
                // malformed link, and the catch turns that into a toast.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(pub.website_url))
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, getString(R.string.toast_generic_error), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            publisherWebsite.visibility = View.GONE
        }

        // The apps list is pushed to the adapter here, so apps only appear once the publisher has
        // loaded.
        appsAdapter.updateData(apps)
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context so that strings and plurals resolve in the language chosen by
        // LanguageManager; a null context is passed through unchanged.
        super.attachBaseContext(newBase?.let { LanguageManager.updateContext(it) })
    }
}
