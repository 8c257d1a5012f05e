package com.app.yuwai

import androidx.compose.runtime.MutableState
import unnamed.ResultCallback

class PinInputCallback(
    private val pinEntryState: MutableState<String>,
    private val pinErrorState: MutableState<Boolean>
) : ResultCallback<String, Unit> {
    override fun invoke(input: String) {
        // The PIN is at most four characters; longer input is ignored
        if (input.length <= 4) {
            pinEntryState.value = input
            // Any accepted keystroke clears a previous wrong-PIN error.
            pinErrorState.value = false
        }
    }
}
