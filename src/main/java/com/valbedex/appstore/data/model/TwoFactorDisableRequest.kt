/*
 * Disabling two-factor sends the user id, device id and password together.
 */
package com.valbedex.appstore.data.model

data class TwoFactorDisableRequest(
    val user_id: Int,
    val device_id: String,
    val password: String
)
