package com.valbedex.appstore.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valbedex.appstore.R

/**
 * The app page's screenshots, loaded by URL.
 */
class ScreenshotAdapter(private val urls: List<String>) : RecyclerView.Adapter<ScreenshotAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.screenshot_image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_screenshot, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(holder.itemView.context).load(urls[position]).into(holder.image)
    }

    override fun getItemCount() = urls.size
}
