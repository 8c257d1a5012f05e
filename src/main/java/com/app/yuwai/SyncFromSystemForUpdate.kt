/*
 * Runs SmsLocalStore.syncFromSystem on the IO dispatcher and returns its Int result, or 0 if it
 * throws.
 */
package com.app.yuwai

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun syncFromSystemForUpdate(activity: Activity): Int =
    withContext(Dispatchers.IO) {
        try {
            SmsLocalStore.syncFromSystem(activity)
        } catch (e: Exception) {
            0
        }
    }
