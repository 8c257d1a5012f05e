package com.app.yuwai

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Marks a notification group's package as read.
 */
class ReadPackageMarker(
    private val notifs: List<StoredNotification>,
    private val readPkgsState: MutableState<Set<String>>
) {
    suspend fun run() {
        // Marks the group's package as read after it has been shown for two seconds
        delay(timeMillis = 2000)
        // Throws on an empty list; re-adding an already read package leaves the set unchanged.
        readPkgsState.value = readPkgsState.value + notifs.first().packageName
    }
}

/** Marks the group's package read after two seconds: runs ReadPackageMarker. */
internal suspend fun markRead(notifs: List<StoredNotification>, readPkgs: MutableState<Set<String>>) =
    ReadPackageMarker(notifs, readPkgs).run()
