package com.app.yuwai

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadAndMarkThreadRead(
    context: Context,
    threadId: Long,
    messagesState: MutableState<List<SmsRepository.SmsMessageItem>>
) {
    // A non-positive thread id skips both loading and marking read, leaving the state unchanged.
    if (threadId > 0) {
        val messages = SmsRepository.getMessages(context, threadId)

        // Compose state is written on the main thread; marking read runs only after the list is
        // published.
        withContext(Dispatchers.Main) {
            messagesState.value = messages
        }

        SmsRepository.markThreadRead(context, threadId)
    }
}

/**
 * First load of a thread: runs loadAndMarkThreadRead into a state and hands the list to [onLoaded].
 * A non-positive thread id loads nothing and calls nothing.
 */
suspend fun loadMessagesInto(
    threadId: Long,
    context: Context,
    onLoaded: (List<SmsRepository.SmsMessageItem>) -> Unit
) {
    val state = mutableStateOf(emptyList<SmsRepository.SmsMessageItem>())
    loadAndMarkThreadRead(context, threadId, state)
    if (threadId > 0) onLoaded(state.value)
}
