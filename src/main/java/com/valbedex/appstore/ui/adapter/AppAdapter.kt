/*
 * Binds a list of App records to RecyclerView rows and overlays download state per package.
 * Callers swap the list with updateData and drive downloads through setDownloading, updateProgress
 * and clearDownloadState. These store state keyed by package name and refresh the matching row, or
 * every row when that package is not in the list. At bind time a row shows either a progress bar
 * with a cancel button, when its package is marked downloading, or an action button. The button's
 * label and action type come from comparing the installed version code with the app's
 * version_code, and all clicks go to the callbacks passed to the constructor.
 */
package com.valbedex.appstore.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valbedex.appstore.R
import com.valbedex.appstore.data.model.App
import com.valbedex.appstore.util.PackageHelper
import com.valbedex.appstore.util.TranslationHelper

/**
 * The two optional callbacks may be null, in which case the action and cancel buttons do nothing
 * when tapped.
 */
class AppAdapter(
    private var apps: List<App>,
    private val onItemClick: (App) -> Unit,
    private val onActionClick: ((App, ActionType) -> Unit)? = null,
    private val onCancelDownload: ((App) -> Unit)? = null
) : RecyclerView.Adapter<AppAdapter.AppViewHolder>() {

    enum class ActionType {
        DOWNLOAD,
        UPDATE,
        OPEN
    }

    data class DownloadState(
        val isDownloading: Boolean = false,
        val progress: Int = 0
    )

    /**
     * Keyed by package_name rather than position, so state survives updateData and reordering.
     * Entries leave only through clearDownloadState.
     */
    private val downloadStates = mutableMapOf<String, DownloadState>()

    /**
     * Rebinds every row with no diffing, which also reapplies any stored download states.
     */
    fun updateData(newApps: List<App>) {
        apps = newApps
        notifyDataSetChanged()
    }

    /**
     * copy keeps the stored progress. If progress is 40 and setDownloading(false) then
     * setDownloading(true) are called, the row shows 40% again rather than 0%.
     */
    fun setDownloading(packageName: String, isDownloading: Boolean) {
        val state = downloadStates[packageName]?.copy(isDownloading = isDownloading)
            ?: DownloadState(isDownloading = isDownloading)
        downloadStates[packageName] = state
        notifyItemAt(packageName)
    }

    /**
     * For a package with no state yet, this creates one with isDownloading false, so the row keeps
     * its action button until setDownloading(true) is called.
     */
    fun updateProgress(packageName: String, progress: Int) {
        val state = downloadStates[packageName]?.copy(progress = progress)
            ?: DownloadState(progress = progress)
        downloadStates[packageName] = state
        notifyItemAt(packageName)
    }

    fun clearDownloadState(packageName: String) {
        downloadStates.remove(packageName)
        notifyItemAt(packageName)
    }

    /**
     * Only the first row with that package name is refreshed. A package not in the list triggers a
     * full rebind.
     */
    private fun notifyItemAt(packageName: String) {
        val index = apps.indexOfFirst { it.package_name == packageName }
        if (index >= 0) {
            notifyItemChanged(index)
        } else {
            notifyDataSetChanged()
        }
    }

    private fun getDownloadState(packageName: String): DownloadState {
        return downloadStates[packageName] ?: DownloadState()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.bind(apps[position])
    }

    override fun getItemCount() = apps.size

    inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.app_icon)
        private val name: TextView = itemView.findViewById(R.id.app_name)
        private val category: TextView = itemView.findViewById(R.id.app_category)
        private val publisher: TextView = itemView.findViewById(R.id.app_publisher)
        private val rating: TextView = itemView.findViewById(R.id.app_rating)
        private val actionButton: Button = itemView.findViewById(R.id.btn_action)
        private val downloadProgressContainer: LinearLayout = itemView.findViewById(R.id.download_progress_container)
        private val downloadProgress: ProgressBar = itemView.findViewById(R.id.download_progress)
        private val downloadProgressText: TextView = itemView.findViewById(R.id.download_progress_text)
        private val cancelDownloadButton: ImageButton = itemView.findViewById(R.id.btn_cancel_download)

        /**
         * Every view and listener is set on each call because recycled holders still carry the
         * previous app's values.
         */
        fun bind(app: App) {
            val context = itemView.context
            name.text = app.name
            val rawCategory = app.category ?: context.getString(R.string.category_unknown)
            category.text = TranslationHelper.translateCategory(context, rawCategory)
            if (!app.publisher.isNullOrBlank()) {
                publisher.text = app.publisher
                publisher.visibility = View.VISIBLE
            } else {
                publisher.visibility = View.GONE
            }
            rating.text = context.getString(R.string.rating_format, app.rating)
            
            val downloadState = getDownloadState(app.package_name)
            
            if (downloadState.isDownloading) {
                actionButton.visibility = View.GONE
                downloadProgressContainer.visibility = View.VISIBLE
                
                downloadProgress.isIndeterminate = false
                downloadProgress.max = 100
                // Values outside 0 to 100 are clamped for display, so 130 shows 100% and -5 shows
                // 0%.
                val safeProgress = downloadState.progress.coerceIn(0, 100)
                downloadProgress.progress = safeProgress
                downloadProgressText.text = "${safeProgress}%"
                
                // Tests the raw value, so the fade-in runs only at exactly 0, and it restarts each
                // time the row is rebound at 0.
                if (downloadState.progress == 0) {
                    downloadProgressContainer.alpha = 0f
                    downloadProgressContainer.animate()
                        .alpha(1f)
                        .setDuration(220)
                        .start()
                }
                
                // Replaced on every bind so a recycled row cannot cancel the app it showed before.
                cancelDownloadButton.setOnClickListener {
                    onCancelDownload?.invoke(app)
                }
            } else {
                actionButton.visibility = View.VISIBLE
                downloadProgressContainer.visibility = View.GONE

                // A negative result means not installed. With version_code 7, installed 5 gives
                // UPDATE, while installed 7 or 8 gives OPEN.
                val installedVersionCode = PackageHelper.getInstalledVersionCode(context, app.package_name)
                val actionType = when {
                    installedVersionCode < 0 -> ActionType.DOWNLOAD
                    installedVersionCode < app.version_code -> ActionType.UPDATE
                    else -> ActionType.OPEN
                }

                actionButton.text = when (actionType) {
                    ActionType.DOWNLOAD -> context.getString(R.string.btn_download)
                    ActionType.UPDATE -> context.getString(R.string.btn_update)
                    ActionType.OPEN -> context.getString(R.string.btn_open)
                }

                // actionType is fixed when the row is bound. After an install or update, the label
                // and action stay stale until the row is bound again.
                actionButton.setOnClickListener {
                    onActionClick?.invoke(app, actionType)
                }
            }
            
            // Without an icon, a recycled row drops the previous app's icon and its pending load
            app.icon_url?.let { iconUrl ->
                Glide.with(itemView.context)
                    .load(iconUrl)
                    .placeholder(R.drawable.ic_launcher_foreground)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .into(icon)
            } ?: Glide.with(itemView.context).clear(icon)

            // Tapping anywhere on the row reports the app through onItemClick, regardless of
            // download state.
            itemView.setOnClickListener {
                onItemClick(app)
            }
        }
    }
}
