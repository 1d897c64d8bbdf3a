package com.valbedex.appstore.data.api

/**
 * Response from Valbedex Apps update check.
 */
data class ValbedexAppsUpdateResponse(
    val success: Boolean,
    val update_available: Boolean = false,
    val current_version_code: Int = 0,
    val latest_version_code: Int = 0,
    val latest_version_name: String? = null,
    val apk_url: String? = null,
    val file_size: Long = 0,
    val error: String? = null
)
