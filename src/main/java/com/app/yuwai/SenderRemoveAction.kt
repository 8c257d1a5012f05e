/*
 * Collapses one sender by removing its name from the shared expanded-senders set. Unlike
 * ExpandSenderAction, it ignores the lock state, and a name that is not present leaves the set
 * unchanged.
 */
package com.app.yuwai

import androidx.compose.runtime.MutableState
import unnamed.ActionCallback

class SenderRemoveAction(
    private val sender: String,
    private val expandedSendersState: MutableState<Set<String>>
) : ActionCallback {
    override fun invoke() {
        expandedSendersState.value = expandedSendersState.value - sender
    }
}

/** Collapses this sender only: runs SenderRemoveAction. */
internal fun collapseSender(sender: String, expandedSenders: MutableState<Set<String>>) =
    SenderRemoveAction(sender, expandedSenders).invoke()
