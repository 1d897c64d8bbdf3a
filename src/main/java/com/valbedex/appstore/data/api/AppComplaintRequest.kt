package com.valbedex.appstore.data.api

/**
 * Property names double as JSON keys, so keep the snake_case spelling. user_id and device_id are
 * null for an anonymous complaint.
 */
data class AppComplaintRequest(
    val user_id: Int?,
    val device_id: String?,
    val package_name: String,
    val app_name: String,
    val comment: String
)
