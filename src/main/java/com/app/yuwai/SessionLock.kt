package com.app.yuwai

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The in-memory "session unlocked" flag of the home-screen message lock. A correct PIN unlocks
 * it; turning the screen off locks it again. [isUnlocked] is Compose state.
 */
object SessionLock {
    /**
     * The flag lives only in memory, so every process start begins locked.
     */
    var isUnlocked by mutableStateOf(false)
        private set

    private var registeredOn: Context? = null

    fun unlock() {
        isUnlocked = true
    }

    fun lock() {
        isUnlocked = false
    }

    /** Registers the screen-off receiver once per application. */
    fun init(context: Context) {
        val app = context.applicationContext
        // Repeated calls with the same application context return here. The receiver is never
        // unregistered, so it lives as long as the process.
        if (registeredOn === app) return
        registeredOn = app
        // Screen-off is a protected system broadcast, so no exported flag is needed.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) = lock()
        }, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }
}
