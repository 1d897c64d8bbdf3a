/*
 * Bundles a user id, device id and password into one immutable value.
 */
package com.valbedex.appstore.data.model

data class DeleteUserRequest(
    val user_id: Int,
    val device_id: String,
    val password: String
)
