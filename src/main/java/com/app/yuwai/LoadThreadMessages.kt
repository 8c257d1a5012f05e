/*
 * Loads a thread's messages and publishes them to a Compose state on the main thread;
 * refreshAfterSend runs this with a throwaway state and passes the result to a callback.
 */
package com.app.yuwai

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadThreadMessages(
    resolvedThreadId: Long,
    recipient: String,
    context: Context,
    messagesState: MutableState<List<SmsRepository.SmsMessageItem>>
) {
    // A non-positive id means the thread is unresolved, so it is looked up from the recipient
    // instead.
    val threadId = if (resolvedThreadId > 0) {
        resolvedThreadId
    } else {
        SmsRepository.threadIdFor(recipient)
    }

    val messages = SmsRepository.getMessages(context, threadId)

    withContext(Dispatchers.Main) {
        messagesState.value = messages
    }
}

/** Reload after a send: runs loadThreadMessages into a state and hands the list to [onLoaded]. */
suspend fun refreshAfterSend(
    threadId: Long,
    recipient: String,
    context: Context,
    onLoaded: (List<SmsRepository.SmsMessageItem>) -> Unit
) {
    val state = mutableStateOf(emptyList<SmsRepository.SmsMessageItem>())
    // The state is already set when this returns, so onLoaded receives the fetched list.
    loadThreadMessages(threadId, recipient, context, state)
    onLoaded(state.value)
}
