/*
 * Body naming a package and a device; property names become the JSON keys unchanged.
 */
package com.valbedex.appstore.data.api

data class ConfirmInstallRequest(
    val package_name: String,
    val device_id: String
)
