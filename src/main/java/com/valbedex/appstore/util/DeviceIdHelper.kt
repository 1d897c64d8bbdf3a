package com.valbedex.appstore.util

import android.content.Context
import java.util.UUID

/**
 * A random id made on first use and kept in appstore_prefs, so the server sees one device.
 */
object DeviceIdHelper {
    private const val KEY_DEVICE_ID = "device_id"

    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("appstore_prefs", Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }
}
