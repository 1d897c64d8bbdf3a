/*
 * Reply that wraps an optional User with a success flag and error and message text.
 */
package com.valbedex.appstore.data.api

import com.valbedex.appstore.data.model.User

data class UserResponse(
    val success: Boolean,
    val user: User? = null,
    val error: String? = null,
    val message: String? = null
)
