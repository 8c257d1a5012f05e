package com.app.yuwai

import android.content.Context
import android.content.SharedPreferences

/**
 * Configuration for which apps' notifications should have privacy filtering.
 *
 * Only apps listed in [ALL_APPS] are affected. SMS is NEVER listed here.
 * [isAffectedApp] also checks SmsConstants.isSmsPackage as a safety backstop.
 *
 * Settings persisted in SharedPreferences under "yuwai_privacy" keyed by
 * "mode_<package_name>".
 */
object AppPrivacyConfig {

    private const val PREFS_NAME = "yuwai_privacy"
    private const val KEY_PREFIX = "mode_"

    // ── Complete list of privacy-filterable apps ──────────────────────────────
    // SMS / Android Messages NEVER appear here.
    val ALL_APPS: List<AppPrivacyInfo> = listOf(
        AppPrivacyInfo("com.whatsapp",                  "WhatsApp"),
        AppPrivacyInfo("org.telegram.messenger",         "Telegram"),
        AppPrivacyInfo("org.thoughtcrime.securesms",     "Signal"),
        AppPrivacyInfo("com.facebook.orca",              "Messenger"),
        AppPrivacyInfo("com.google.android.apps.messaging", "Google Messages"),
        AppPrivacyInfo("com.instagram.android",          "Instagram"),
        AppPrivacyInfo("com.discord",                    "Discord"),
        AppPrivacyInfo("jp.naver.line.android",          "LINE"),
        AppPrivacyInfo("com.tencent.mm",                 "WeChat"),
        AppPrivacyInfo("com.kakao.talk",                 "KakaoTalk"),
        AppPrivacyInfo("com.viber.voip",                 "Viber"),
        AppPrivacyInfo("com.facebook.katana",            "Facebook"),
        AppPrivacyInfo("com.twitter.android",            "X"),
        AppPrivacyInfo("com.reddit.frontpage",           "Reddit"),
        AppPrivacyInfo("com.Slack",                      "Slack"),
        AppPrivacyInfo("com.google.android.email",       "Email"),
    )

    // ── Package → AppPrivacyInfo lookup (built lazily) ─────────────────────────
    private val PACKAGE_TO_APP: Map<String, AppPrivacyInfo> by lazy {
        // If a package name appeared twice in ALL_APPS, associateBy would keep the last entry.
        ALL_APPS.associateBy { it.packageName }
    }

    // ── Filter notification text ──────────────────────────────────────────────
    /**
     * Returns the notification text to show for the given package, according
     * to its saved mode. Hidden messages are replaced by a generic text.
     */
    fun filterText(context: Context, packageName: String, originalText: String): String {
        return when (getMode(context, packageName)) {
            // The sender lives in the title, so HIDE_SENDER leaves the text alone. Together with
            // filterTitle, each mode hides exactly the parts its name says.
            PrivacyMode.SHOW_BOTH, PrivacyMode.HIDE_SENDER -> originalText
            PrivacyMode.HIDE_MESSAGE, PrivacyMode.HIDE_BOTH -> "You received a message"
        }
    }

    // ── Filter notification title ─────────────────────────────────────────────
    /**
     * Returns the notification title to show for the given package, according
     * to its saved mode. Hidden senders are replaced by a generic title.
     */
    fun filterTitle(context: Context, packageName: String, originalTitle: String): String {
        return when (getMode(context, packageName)) {
            // This mirrors filterText: the title is replaced only when the sender is hidden.
            PrivacyMode.SHOW_BOTH, PrivacyMode.HIDE_MESSAGE -> originalTitle
            PrivacyMode.HIDE_SENDER, PrivacyMode.HIDE_BOTH -> "Notification"
        }
    }

    // ── Look up AppPrivacyInfo by package name (null = unknown app) ──────────
    fun getAppInfo(packageName: String): AppPrivacyInfo? = PACKAGE_TO_APP[packageName]

    // ── Get the current mode for an app ───────────────────────────────────────
    /**
     * Returns the PrivacyMode for the given package.
     * Defaults to SHOW_BOTH if no mode has been saved.
     */
    fun getMode(context: Context, packageName: String): PrivacyMode {
        val prefs = prefs(context)
        // A default of 0 marks "never saved". Keys look like "mode_com.whatsapp", and any package
        // can have one, not only those in ALL_APPS.
        val value = prefs.getInt(KEY_PREFIX + packageName, 0)
        // A stored 0 also maps to SHOW_BOTH here without passing through PrivacyMode.from.
        return if (value == 0) PrivacyMode.SHOW_BOTH else PrivacyMode.from(value)
    }

    // ── True if this package is a known privacy-filterable app with filtering active ──
    /**
     * Returns true ONLY if the app is in [ALL_APPS] AND its saved mode
     * ([getMode]) is not SHOW_BOTH.
     * Always returns false for any app not in the list.
     */
    fun shouldFilter(context: Context, packageName: String): Boolean {
        // This reads the saved SharedPreferences value (the ALL_APPS entries hold only SHOW_BOTH)
        // that getMode returns.
        val info = PACKAGE_TO_APP[packageName] ?: return false
        return getMode(context, info.packageName) != PrivacyMode.SHOW_BOTH
    }

    // ── True if this package is in [ALL_APPS] (regardless of mode) and not SMS ──
    fun isAffectedApp(packageName: String): Boolean = PACKAGE_TO_APP.containsKey(packageName) && !SmsConstants.isSmsPackage(packageName)

    // ── Persist a mode for a single app ───────────────────────────────────────
    fun setMode(context: Context, packageName: String, mode: PrivacyMode) {
        // apply() writes to disk asynchronously, but getMode in this process sees the new value
        // straight away.
        prefs(context).edit().putInt(KEY_PREFIX + packageName, mode.value).apply()
    }

    // ── Persist a mode for all apps at once ───────────────────────────────────
    fun setModeForAll(context: Context, mode: PrivacyMode) {
        val editor = prefs(context).edit()
        // Only packages in ALL_APPS are written. Keys for other packages saved through setMode
        // keep their old mode.
        ALL_APPS.forEach { editor.putInt(KEY_PREFIX + it.packageName, mode.value) }
        // One apply() commits every app's mode together, rather than one write per app.
        editor.apply()
    }

    // ── Private helpers ───────────────────────────────────────────────────────
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
