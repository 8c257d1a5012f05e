/*
 * Holds one overlay notification's package, current and original title, text and messages,
 * timestamp, and protected and reaction flags.
 */
package com.app.yuwai

data class OverlayNotifData(
    val pkg: String,
    var title: String,
    var text: String,
    var timestamp: Long = System.currentTimeMillis(),
    var isProtected: Boolean = false,
    var isReaction: Boolean = false,
    var originalTitle: String = "",
    var originalText: String = "",
    var messageList: List<String> = ArrayList(),
    var originalMessageList: List<String> = ArrayList(),
)
