/*
 * Wraps a single email string in a data class value.
 */
package com.valbedex.appstore.data.model

data class PasswordResetRequest(
    val email: String
)
