/*
 * Loads conversations on the caller's dispatcher, then publishes them to the Compose state on the
 * main thread.
 */
package com.app.yuwai

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadConversationsOnMain(activity: Context, conversations: MutableState<List<SmsRepository.SmsConversation>>) {
    val loaded = SmsRepository.getConversations(activity)
    withContext(Dispatchers.Main) {
        setConversations(conversations, loaded)
    }
}
