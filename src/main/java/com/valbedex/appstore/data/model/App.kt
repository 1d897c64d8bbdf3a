/*
 * Holds one app's listing: identity, version, download file, store metadata and optional reviews,
 * made Parcelable so an instance can be passed between Android components.
 */
package com.valbedex.appstore.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes every constructor field, so Review must also be a type it can parcel.
 */
@Parcelize
data class App(
    val id: Int,
    val name: String,
    val package_name: String,
    val description: String?,
    val version: String,
    val version_code: Int,
    val file_url: String,
    val file_size: Long,
    val icon_url: String?,
    val screenshot_urls: List<String>? = null,
    val category: String?,
    val publisher: String? = null,
    val publisher_id: Int? = null,
    val privacy_policy_url: String? = null,
    val downloads_count: Int,
    val rating: Double,
    val age_rating: String? = null,
    val reviews: List<Review>? = null
) : Parcelable
