/*
 * Runs SmsRepository.getConversations on the IO dispatcher and returns its result.
 */
package com.app.yuwai

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getConversationsForRefresh(activity: Activity) =
    withContext(Dispatchers.IO) {
        SmsRepository.getConversations(activity)
    }
