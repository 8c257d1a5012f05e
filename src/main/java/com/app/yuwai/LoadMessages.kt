package com.app.yuwai

import android.content.Context

suspend fun loadMessages(
    context: Context,
    threadId: Long
): List<SmsRepository.SmsMessageItem> = SmsRepository.getMessages(context, threadId)
