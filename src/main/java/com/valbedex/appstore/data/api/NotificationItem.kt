/*
 * One notification entry; is_read is an Int rather than a Boolean, with a default of 1.
 */
package com.valbedex.appstore.data.api

data class NotificationItem(
    val id: Int,
    val type: String? = null,
    val ticket_id: Int? = null,
    val subject: String? = null,
    val is_read: Int = 1,
    val created_at: String? = null
)
