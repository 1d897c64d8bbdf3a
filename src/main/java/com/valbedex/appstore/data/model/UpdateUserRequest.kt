/*
 * Holds a user's id, device, username, email and birth date for an update; both password fields
 * default to null when omitted.
 */
package com.valbedex.appstore.data.model

data class UpdateUserRequest(
    val user_id: Int,
    val device_id: String,
    val username: String,
    val email: String,
    val birth_date: String,
    val current_password: String? = null,
    val new_password: String? = null
)
