/*
 * Notification list reply; both fields have defaults, and the list may be null.
 */
package com.valbedex.appstore.data.api

data class NotificationsResponse(
    val success: Boolean = false,
    val notifications: List<NotificationItem>? = null
)
