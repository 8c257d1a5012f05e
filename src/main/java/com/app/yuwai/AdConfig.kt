package com.app.yuwai

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * AdMob ad unit IDs and environment detection.
 *
 * Debug builds automatically use Google's official test ad unit IDs.
 * Release builds use the production IDs.
 */
object AdConfig {

    // ── Google official test ad unit IDs (safe to ship in debug builds) ─────
    const val TEST_BANNER_ID   = "ca-app-pub-3940256099942544/6300978111"
    const val TEST_NATIVE_ID   = "ca-app-pub-3940256099942544/2247696110"
    const val TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"

    // ── Production ad unit IDs ───────────────────────────────────────────────
    const val PRODUCTION_BANNER_ID   = "YOUR_PRODUCTION_BANNER_AD_UNIT_ID"
    const val PRODUCTION_NATIVE_ID   = "YOUR_PRODUCTION_NATIVE_AD_UNIT_ID"
    const val PRODUCTION_REWARDED_ID = "YOUR_PRODUCTION_REWARDED_AD_UNIT_ID"

    /** True when running a non-release (debug) build. */
    val isDebugBuild: Boolean
        get() = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * These getters go through isDebugBuild, which reads appContext. Reading them before init()
     * throws UninitializedPropertyAccessException.
     */
    val BANNER_ID: String
        get() = if (isDebugBuild) TEST_BANNER_ID else PRODUCTION_BANNER_ID

    val NATIVE_AD_ID: String
        get() = if (isDebugBuild) TEST_NATIVE_ID else PRODUCTION_NATIVE_ID

    val REWARDED_AD_ID: String
        get() = if (isDebugBuild) TEST_REWARDED_ID else PRODUCTION_REWARDED_ID

    private lateinit var appContext: Context

    /** Call once from Application.onCreate() to enable debug detection. */
    fun init(context: Context) {
        // Only the first call takes effect, and later contexts are ignored.
        if (!::appContext.isInitialized) {
            // Keeping the application context avoids holding on to an Activity for the life of
            // this object.
            appContext = context.applicationContext
        }
    }
}
