package com.app.yuwai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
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

/**
 * The sender card's delete-all steps: the ids leave (their exit animation plays), after 320 ms they
 * are dropped from the list (the home screen's list writes that through to NotificationStore).
 */
suspend fun deleteAllMessages(
    leavingIdsState: MutableState<Set<Int>>,
    notificationsState: MutableState<List<StoredNotification>>,
    ids: List<Int>
) {
    val leaving = ids.toSet()
    leavingIdsState.value = leavingIdsState.value + leaving
    delay(320)
    leavingIdsState.value = leavingIdsState.value - leaving
    notificationsState.value = notificationsState.value.filter { it.id !in leaving }
}
