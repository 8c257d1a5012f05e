/*
 * Syncs the local store from the system, reloads conversations, and publishes the list and both
 * loading flags on the main thread, so a sync failure still ends loading.
 */
package com.app.yuwai

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshConversations(activity: Context, conversations: MutableState<List<SmsRepository.SmsConversation>>, isConversationsLoading: MutableState<Boolean>, hasLoadedOnce: MutableState<Boolean>) {
    try {
        SmsLocalStore.syncFromSystem(activity)
    } catch (e: Exception) {
        // A failed sync is ignored; the conversations already stored are still loaded.
    }
    val fresh = SmsRepository.getConversations(activity)
    // All three states change in one main-thread block, so the loading flag clears and
    // hasLoadedOnce turns true only after the fresh list is set.
    withContext(Dispatchers.Main) {
        setConversations(conversations, fresh)
        setConversationsLoading(isConversationsLoading, false)
        setHasLoadedOnce(hasLoadedOnce, true)
    }
}
