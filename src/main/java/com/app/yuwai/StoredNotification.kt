package com.app.yuwai

/**
 * One notification captured by the listener and held in memory by [NotificationStore]. The home
 * screen groups them by [sender] (the notification title); [timeLabel] is [timestamp] formatted
 * for display.
 */
data class StoredNotification(
    val id: Int,
    val packageName: String,
    val sender: String,
    val messageText: String,
    val timestamp: Long,
    val timeLabel: String
)
