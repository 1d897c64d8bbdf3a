/*
 * Request body for one app review; comment may be null, and rating has no range check here.
 */
package com.valbedex.appstore.data.api

data class ReviewRequest(
    val app_id: Int,
    val device_id: String,
    val user_id: Int,
    val rating: Int,
    val comment: String?
)
