/*
 * Bundles email, password and device id; Gson writes the optional, null-by-default code under key
 * 2fa_code.
 */
package com.valbedex.appstore.data.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    val device_id: String,
    @SerializedName("2fa_code")
    val two_factor_code: String? = null
)
