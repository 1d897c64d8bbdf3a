/*
 * Carries the secret plus a code, tied to the user and device ids.
 */
package com.valbedex.appstore.data.model

data class TwoFactorEnableRequest(
    val user_id: Int,
    val device_id: String,
    val secret: String,
    val code: String
)
