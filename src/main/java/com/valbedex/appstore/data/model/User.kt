/*
 * Describes a user account; birth date, Yandex link and language default to null, and two-factor
 * authentication defaults to false.
 */
package com.valbedex.appstore.data.model

data class User(
    val id: Int,
    val username: String,
    val email: String,
    val birth_date: String? = null,
    val two_factor_enabled: Boolean = false,
    val yandex_linked: Boolean? = null,
    val language: String? = null
)
