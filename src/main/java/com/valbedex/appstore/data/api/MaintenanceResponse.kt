/*
 * Success flag with a nullable maintenance state and an optional error text.
 */
package com.valbedex.appstore.data.api

data class MaintenanceResponse(
    val success: Boolean,
    val maintenance: MaintenanceMode? = null,
    val error: String? = null
)
