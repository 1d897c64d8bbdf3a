/*
 * Registration reply holding a success flag with an optional message, user_id and error text.
 */
package com.valbedex.appstore.data.api

data class RegisterResponse(
    val success: Boolean,
    val message: String? = null,
    val user_id: Int? = null,
    val error: String? = null
)
