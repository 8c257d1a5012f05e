/*
 * Hides the gear immediately off the message-only view; on it, shows the gear after 350 ms.
 */
package com.app.yuwai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun updateGearVisibility(onMessageOnly: Boolean, showGear: MutableState<Boolean>) {
    if (!onMessageOnly) {
        setShowGear(showGear, false)
    } else {
        delay(350L)
        setShowGear(showGear, true)
    }
}
