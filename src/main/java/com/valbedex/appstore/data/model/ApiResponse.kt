/*
 * Generic reply wrapper where T types only apps, app and posts; reviews and updates keep fixed
 * element types whatever T is.
 */
package com.valbedex.appstore.data.model

/**
 * Every field except success is nullable and defaults to null.
 */
data class ApiResponse<T>(
    val success: Boolean,
    val apps: List<T>? = null,
    val app: T? = null,
    val posts: List<T>? = null,
    val reviews: List<Review>? = null,
    val updates: List<Map<String, Any>>? = null,
    val file_url: String? = null,
    val version_code: Int? = null,
    val error: String? = null,
    val message: String? = null,
    val already_installed: Boolean? = null
)
