/*
 * Splash reply whose htmlContent Gson reads from the JSON key html_content, while other fields
 * keep their own names.
 */
package com.valbedex.appstore.data.api

import com.google.gson.annotations.SerializedName

data class SplashScreenResponse(
    val success: Boolean,
    @SerializedName("html_content")
    val htmlContent: String? = null,
    val error: String? = null
)
