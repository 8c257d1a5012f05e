package com.app.yuwai

/** What a privacy-filtered app's notification shows; [value] is the stored form (0 = never saved). */
enum class PrivacyMode(val value: Int, val label: String) {
    SHOW_BOTH(0, "Show both"),
    HIDE_SENDER(1, "Hide sender"),
    HIDE_MESSAGE(2, "Hide message"),
    HIDE_BOTH(3, "Hide both");

    companion object {
        /** Unknown values fall back to [SHOW_BOTH]. */
        fun from(value: Int): PrivacyMode = entries.firstOrNull { it.value == value } ?: SHOW_BOTH
    }
}
