/*
 * A success flag with optional publisher, apps and error, each defaulting to null.
 */
package com.valbedex.appstore.data.model

data class PublisherResponse(
    val success: Boolean,
    val publisher: Publisher? = null,
    val apps: List<App>? = null,
    val error: String? = null
)
