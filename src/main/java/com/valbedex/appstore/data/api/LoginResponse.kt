/*
 * Login reply holding a success flag, an optional user or error, and a two-factor indicator.
 */
package com.valbedex.appstore.data.api

import com.google.gson.annotations.SerializedName
import com.valbedex.appstore.data.model.User

data class LoginResponse(
    val success: Boolean,
    val user: User? = null,
    val error: String? = null,
    @SerializedName("2fa_required") val two_factor_required: Boolean = false
)
