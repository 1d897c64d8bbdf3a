package com.valbedex.appstore.data.api

/**
 * Property names double as JSON keys, so keep the snake_case spelling.
 */
data class AppComplaintRequest(
    val user_id: Int,
    val device_id: String,
    val package_name: String,
    val comment: String
)
