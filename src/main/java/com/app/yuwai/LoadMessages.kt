package com.app.yuwai

import android.content.Context

suspend fun loadMessages(
    context: Context,
    threadId: Long
): List<SmsRepository.SmsMessageItem> = SmsRepository.getMessages(context, threadId)

/**
 * The thread's messages, for the conversation screen's poll: first the store takes what the system
 * provider received since (the sync skips what it holds and what was deleted).
 */
suspend fun queryMessages(context: Context, threadId: Long): List<SmsRepository.SmsMessageItem> {
    SmsLocalStore.syncFromSystem(context)
    return loadMessages(context, threadId)
}
