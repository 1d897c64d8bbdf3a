/*
 * Pairs a token string with a password string in one value.
 */
package com.valbedex.appstore.data.model

data class PasswordResetConfirmRequest(
    val token: String,
    val password: String
)
