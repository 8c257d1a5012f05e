package com.app.yuwai

import android.content.Context

suspend fun loadMessages(
    context: Context,
    threadId: Long
): List<SmsRepository.SmsMessageItem> = SmsRepository.getMessages(context, threadId)

/** The thread's messages, for the conversation screen's poll. */
suspend fun queryMessages(context: Context, threadId: Long): List<SmsRepository.SmsMessageItem> =
    loadMessages(context, threadId)
