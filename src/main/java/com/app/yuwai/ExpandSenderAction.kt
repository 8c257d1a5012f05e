/*
 * Toggles whether one sender is expanded by adding or removing its name in the shared
 * expanded-senders set, using the isLocked and isExpanded values captured when the action is
 * built.
 */
package com.app.yuwai

import androidx.compose.runtime.MutableState
import unnamed.ActionCallback

class ExpandSenderAction(
    private val isLocked: Boolean,
    private val isExpanded: Boolean,
    private val sender: String,
    private val expandedSendersState: MutableState<Set<String>>
) : ActionCallback {
    /**
     * When locked and already expanded, nothing changes.
     */
    override fun invoke() {
        // While locked a sender can only be expanded, not collapsed
        if (isLocked && !isExpanded) {
            expandedSendersState.value = expandedSendersState.value + sender
        } else if (!isLocked) {
            expandedSendersState.value = if (isExpanded) {
                expandedSendersState.value - sender
            } else {
                expandedSendersState.value + sender
            }
        }
    }
}
