/*
 * Gson @SerializedName annotations map snake_case JSON keys onto camelCase properties.
 */
package com.valbedex.appstore.data.api

import com.google.gson.annotations.SerializedName

data class MaintenanceMode(
    @SerializedName("is_enabled") val isEnabled: Boolean,
    @SerializedName("html_content") val htmlContent: String
)
