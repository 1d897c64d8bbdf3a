/*
 * Holds a success flag with an optional secret, qr_url and error, each defaulting to null.
 */
package com.valbedex.appstore.data.model

data class TwoFactorSecretResponse(
    val success: Boolean,
    val secret: String? = null,
    val qr_url: String? = null,
    val error: String? = null
)
