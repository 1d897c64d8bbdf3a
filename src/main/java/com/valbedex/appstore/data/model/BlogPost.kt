package com.valbedex.appstore.data.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Blog post model
 */
@Parcelize
data class BlogPost(
    @SerializedName("id")
    val id: Int,
    @SerializedName("publisher_id")
    val publisherId: Int,
    @SerializedName("publisher_name")
    val publisherName: String,
    @SerializedName("publisher_avatar")
    val publisherAvatar: String?,
    @SerializedName("title")
    val title: String,
    @SerializedName("content")
    val content: String,
    @SerializedName("image_url")
    val imageUrl: String?,
    @SerializedName("created_at")
    val createdAt: String
) : Parcelable
