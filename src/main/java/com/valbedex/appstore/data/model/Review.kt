package com.valbedex.appstore.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code; the nested reply type must also be Parcelable.
 */
@Parcelize
data class Review(
    val rating: Int,
    val comment: String?,              // comment может быть null
    val created_at: String,
    val username: String? = null,        // По умолчанию будет null, если не указано
    val user_id: Int? = null,            // По умолчанию будет null, если не указано
    val reply: ReviewReply? = null
) : Parcelable
