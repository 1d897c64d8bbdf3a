package com.valbedex.appstore.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Publisher model
 */
@Parcelize
data class Publisher(
    val id: Int,
    val name: String,
    val description: String? = null,
    val website_url: String? = null,
    val avatar_url: String? = null,
    val created_at: String? = null,
    val apps_count: Int = 0,
    val total_downloads: Int = 0
) : Parcelable
