package com.app.yuwai

import android.content.Context

import androidx.compose.runtime.MutableState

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
