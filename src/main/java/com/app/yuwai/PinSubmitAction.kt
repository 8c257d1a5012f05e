/*
 * Checks the typed PIN against HomeScreenConfig. On a match the session lock is released, and
 * either way the entry is cleared so the next attempt starts empty.
 */
package com.app.yuwai

import android.content.Context
import androidx.compose.runtime.MutableState
import unnamed.ActionCallback

class PinSubmitAction(
    private val context: Context,
    private val pinEntryState: MutableState<String>,
    private val pinErrorState: MutableState<Boolean>
) : ActionCallback {
    override fun invoke() {
        if (HomeScreenConfig.verifyPin(context, pinEntryState.value)) {
            SessionLock.unlock()
            pinEntryState.value = ""
            pinErrorState.value = false
        } else {
            // A wrong PIN sets the error flag, which PinInputCallback clears on the next accepted
            // keystroke.
            pinErrorState.value = true
            pinEntryState.value = ""
        }
    }
}

/** Checks the "Lock Message" PIN: runs PinSubmitAction. */
internal fun unlockWithPin(context: Context, pinEntry: MutableState<String>, pinError: MutableState<Boolean>) =
    PinSubmitAction(context, pinEntry, pinError).invoke()
