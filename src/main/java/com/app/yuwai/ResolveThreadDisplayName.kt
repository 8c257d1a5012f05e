package com.app.yuwai

import android.content.Context

suspend fun resolveThreadDisplayName(
    context: Context,
    address: String,
    threadId: Long
): String {
    val conversations = SmsRepository.getConversations(context)
    val conversation = conversations.firstOrNull { it.threadId == threadId }

    // Falls back to the address when no conversation has this thread id, including an empty list.
    return conversation?.displayName ?: address
}

/** The header name of a thread, falling back to the address. */
suspend fun resolveThreadName(context: Context, address: String, threadId: Long): String =
    resolveThreadDisplayName(context, address, threadId)
