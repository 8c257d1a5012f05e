package com.app.yuwai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.atomic.AtomicInteger

/**
 * In-memory store of captured notifications: newest first, at most [MAX] entries, never written
 * to disk. [notifications] is Compose state, so the home screen recomposes on every change.
 */
object NotificationStore {
    private const val MAX = 500
    /**
     * Ids start at 1 and start over with each process, since nothing is saved.
     */
    private val ids = AtomicInteger(0)

    var notifications by mutableStateOf<List<StoredNotification>>(emptyList())
        private set

    fun nextId(): Int = ids.incrementAndGet()

    /** Puts [n] first; the oldest entries beyond [MAX] are dropped. */
    @Synchronized
    fun add(n: StoredNotification) {
        // Builds a new list rather than changing the old one, so the state registers a new value.
        notifications = (listOf(n) + notifications).take(MAX)
    }

    @Synchronized
    fun remove(ids: Collection<Int>) {
        val gone = ids.toSet()
        // Ids that are not in the list are ignored.
        notifications = notifications.filter { it.id !in gone }
    }

    /** Called once a day by HomeScreenConfig.maybeAutoClearNotifications. */
    @Synchronized
    fun clear() {
        notifications = emptyList()
    }
}
