/*
 * Chooses a title for the open conversation, preferring the stored display name, then a contact
 * name looked up for the address, then the display name of the matching repository thread; any
 * screen other than "conversation" gets an empty title.
 */
package com.app.yuwai

import androidx.compose.runtime.MutableState
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resolveConversationName(screen: MutableState<String>, messageDisplayName: MutableState<String>, conversationName: MutableState<String>, messageAddress: MutableState<String>, activity: Context, messageThreadId: MutableState<Long>) {
    if (readScreen(screen) == "conversation") {
        if (readMessageDisplayName(messageDisplayName).isNotBlank()) {
            setConversationName(conversationName, readMessageDisplayName(messageDisplayName))
        } else if (readMessageAddress(messageAddress).isNotBlank()) {
            val name = withContext(Dispatchers.IO) {
                val resolved = SmsLocalStore.resolveNamePublic(
                    activity,
                    readMessageAddress(messageAddress)
                )
                // A blank result or one equal to the address counts as no name, so the address
                // itself becomes the title.
                if (resolved.isNotBlank() && resolved != readMessageAddress(messageAddress)) {
                    resolved
                } else {
                    readMessageAddress(messageAddress)
                }
            }
            setConversationName(conversationName, name)
        } else if (readMessageThreadId(messageThreadId) > 0L) {
            val fallback = withContext(Dispatchers.IO) {
                val latest = SmsRepository.getConversations(activity)
                    .firstOrNull { it.threadId == readMessageThreadId(messageThreadId) }
                latest?.displayName ?: readMessageAddress(messageAddress)
            }
            setConversationName(conversationName, fallback)
        }
    } else {
        setConversationName(conversationName, "")
    }
}
