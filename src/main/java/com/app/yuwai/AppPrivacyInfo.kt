package com.app.yuwai

/**
 * Holds static info about one app and its current privacy mode.
 */
data class AppPrivacyInfo(
    val packageName: String,
    val displayName: String,
    val mode: PrivacyMode = PrivacyMode.SHOW_BOTH
)
