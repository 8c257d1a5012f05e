package com.app.yuwai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.ActionCallback

/**
 * Deletes only the first notification of the group.
 */
class DeleteSingleAction(
    private val scope: CoroutineScope,
    private val notifs: List<StoredNotification>,
    private val leavingIdsState: MutableState<Set<Int>>,
    private val notificationsState: MutableState<List<StoredNotification>>
) : ActionCallback {
    override fun invoke() {
        // Launched so the caller returns at once; deletion runs inside the given scope.
        scope.launch {
            deleteMessage(
                leavingIdsState = leavingIdsState,
                notificationsState = notificationsState,
                id = notifs.first().id
            )
        }
    }
}
