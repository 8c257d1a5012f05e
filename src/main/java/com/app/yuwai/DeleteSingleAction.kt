package com.app.yuwai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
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

/**
 * The sender card's per-item delete step: the id leaves (its exit animation plays), after 200 ms it
 * is dropped from the list (the home screen's list writes that through to NotificationStore).
 */
suspend fun deleteMessage(
    leavingIdsState: MutableState<Set<Int>>,
    notificationsState: MutableState<List<StoredNotification>>,
    id: Int
) {
    leavingIdsState.value = leavingIdsState.value + id
    delay(200)
    leavingIdsState.value = leavingIdsState.value - id
    notificationsState.value = notificationsState.value.filter { it.id != id }
}
