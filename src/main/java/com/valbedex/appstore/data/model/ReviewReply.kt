/*
 * Holds a reply to a review and is Parcelable so a Review can carry it; the last two fields may be
 * null.
 */
package com.valbedex.appstore.data.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ReviewReply(
    val reply_text: String,
    val reply_date: String,
    val reply_updated: String? = null,
    val publisher_name: String? = null
) : Parcelable
