package com.app.yuwai

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Process-wide singleton; canRequestAds is Compose state, so any composable reading it recomposes
 * when finish() updates it.
 */
object ConsentManager {

    /**
     * Holds the ApplicationContext.
     * This is what we use to get our ConsentInformation instance.
     */
    private lateinit var appContext: Context

    /** Whether the SDK currently allows ads to be requested. */
    var canRequestAds by mutableStateOf(false)
        private set

    /**
     * Callbacks waiting for the consent flow to finish.
     * onConsentResolved() either fires a callback right away (if ads can
     * already be requested), or puts it in line until the flow finishes.
     */
    private val pendingCallbacks = mutableListOf<() -> Unit>()

    /** True while the consent flow is actively running (between requestConsentInfoUpdate
     *  and the point where we call finish()). */
    private var flowRunning = false

    /**
     * True only for debuggable builds; used to force the EEA debug geography so the consent form
     * shows during testing.
     */
    private fun isDebug(context: Context): Boolean {
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
    
    /**
     * Stores the ApplicationContext of the first context we see and
     * reads the current canRequestAds state from the SDK.
     */
    fun init(context: Context) {
        // Only init ONCE — if appContext is already set, skip it entirely.
        if (::appContext.isInitialized) return
        // Keeping the application context rather than the Activity avoids holding a destroyed
        // Activity in this long-lived object.
        appContext = context.applicationContext
        // Check right away whether the SDK already allows ads.
        val info = UserMessagingPlatform.getConsentInformation(appContext)
        canRequestAds = info.canRequestAds()
    }

    /**
     * If ads can already be requested, `callback` fires immediately.
     * Otherwise it's queued and fires once the consent flow finishes.
     */
    fun onConsentResolved(callback: () -> Unit) {
        // A callback registered while ads are already allowed runs synchronously on the caller's
        // thread and is never queued.
        if (canRequestAds) {
            callback()
        } else {
            pendingCallbacks.add(callback)
        }
    }

    /**
     * Runs the consent flow unless one is already running. `activity` is the
     * current Activity — we never store it.  When the flow finishes we notify
     * any waiting callbacks via the pendingCallbacks queue.
     */
    fun ensureConsent(activity: Activity) {
        // Always go through init() first — it's safe to call multiple times
        // (later calls are a no-op) and it sets appContext on the first run.
        init(activity)

        // If the flow is already running, just wait — don't start another one.
        if (flowRunning) return

        // Set before the async request so a second ensureConsent call arriving before the response
        // does not start a parallel flow.
        flowRunning = true
        val params = ConsentRequestParameters.Builder().apply {
            if (isDebug(activity)) {
                setConsentDebugSettings(
                    ConsentDebugSettings.Builder(activity)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .build()
                )
            }
        }.build()

        // Pass the current Activity so the SDK can show its form,
        // but use appContext to get the ConsentInformation instance.
        val info = UserMessagingPlatform.getConsentInformation(appContext)
        // Both the success and failure paths end in finish(), so queued callbacks run and
        // flowRunning resets whatever the outcome.
        info.requestConsentInfoUpdate(
            activity,
            params,
            {
                // If a consent form is available, show it if required;
                // otherwise finish right away.
                if (info.isConsentFormAvailable) {
                    loadAndShowIfRequired(activity)
                } else {
                    finish()
                }
            },
            { _ ->
                // The update failed; finish anyway with whatever the SDK reports.
                finish()
            }
        )
    }
    
    /**
     * Updates canRequestAds from the SDK, ends the flow, and fires every
     * callback that was waiting for this moment.
     */
    private fun finish() {
        // Read fresh from the SDK so a failed update or dismissed form still reflects any consent
        // stored earlier.
        canRequestAds = UserMessagingPlatform.getConsentInformation(appContext).canRequestAds()
        flowRunning = false
        // Drain the queue — call every pending callback, then clear.
        val queued = pendingCallbacks.toList()
        pendingCallbacks.clear()
        queued.forEach { it() }
    }

    /**
     * Shows the consent form only if the SDK requires it.
     * Once the form is dismissed or fails, finish() runs.
     */
    private fun loadAndShowIfRequired(activity: Activity) {
        // The SDK shows the form only when consent is required; the listener fires either way,
        // including on a load error.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { _ ->
            finish()
        }
    }
}
