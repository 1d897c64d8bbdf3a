/*
 * Request body that pairs an app token string with a device id.
 */
package com.valbedex.appstore.data.api

data class YandexAppTokenRequest(
    val app_token: String,
    val device_id: String
)
