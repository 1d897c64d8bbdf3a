/*
 * Reply with a success flag, where link_token and error default to null.
 */
package com.valbedex.appstore.data.api

data class YandexLinkTokenResponse(
    val success: Boolean,
    val link_token: String? = null,
    val error: String? = null
)
