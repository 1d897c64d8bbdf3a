/*
 * Holds the device, account and password fields for one registration request.
 */
package com.valbedex.appstore.data.model

data class RegisterRequest(
    val device_id: String,
    val username: String,
    val email: String,
    val birth_date: String,
    val password: String
)
