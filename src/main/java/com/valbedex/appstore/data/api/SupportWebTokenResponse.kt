/*
 * Reply with a success flag, where token, url and error default to null.
 */
package com.valbedex.appstore.data.api

data class SupportWebTokenResponse(
    val success: Boolean,
    val token: String? = null,
    val url: String? = null,
    val error: String? = null
)
