/*
 * Body identifying an app, user and device; snake_case property names are the JSON keys.
 */
package com.valbedex.appstore.data.api

data class DeleteReviewRequest(
    val app_id: Int,
    val user_id: Int,
    val device_id: String
)
