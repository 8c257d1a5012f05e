package com.app.yuwai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.ActionCallback

/**
 * Deletes every notification in the group in one coroutine.
 */
class DeleteAllAction(
    private val scope: CoroutineScope,
    private val notifs: List<StoredNotification>,
    private val leavingIdsState: MutableState<Set<Int>>,
    private val notificationsState: MutableState<List<StoredNotification>>
) : ActionCallback {
    override fun invoke() {
        // Runs in the supplied scope, so cancelling that scope can abort the deletion midway.
        scope.launch {
            deleteAllMessages(
                leavingIdsState = leavingIdsState,
                notificationsState = notificationsState,
                ids = notifs.map { it.id }
            )
        }
    }
}
