/*
 * Request body that pairs a numeric user id with a device id string.
 */
package com.valbedex.appstore.data.api

data class SupportWebTokenRequest(
    val user_id: Int,
    val device_id: String
)
