package com.app.yuwai

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log
import android.widget.Toast

/**
 * The SMS screens' access to messages: reads go to [SmsLocalStore] (filled from the system
 * provider by its sync), sends go through [SmsManager] and are recorded locally.
 */
object SmsRepository {

    /** One thread of the conversation list. */
    data class SmsConversation(
        val threadId: Long,
        val address: String,
        val contactName: String,
        val lastMessage: String,
        val date: Long,
        val unreadCount: Int
    ) {
        /**
         * A blank contact name falls back to the raw address.
         */
        val displayName: String get() = contactName.ifBlank { address }
        val snippet: String get() = lastMessage
    }

    /** One message; [type] is 1 for received, 2 for sent. */
    data class SmsMessageItem(
        val id: Long,
        val threadId: Long,
        val address: String,
        val body: String,
        val date: Long,
        val type: Int,
        val read: Boolean
    )

    fun getConversations(context: Context): List<SmsConversation> = SmsLocalStore.getConversations(context)

    fun getMessages(context: Context, threadId: Long): List<SmsMessageItem> =
        SmsLocalStore.getMessages(context, threadId)

    /** Marks the thread read locally and, when this is the default SMS app, in the system provider. */
    fun markThreadRead(context: Context, threadId: Long) {
        SmsLocalStore.markRead(context, threadId)
        /**
         * The local store is always marked. The system provider is marked only while this is the
         * default SMS app.
         */
        if (!canWriteSystem(context)) return
        val read = ContentValues().apply { put(Telephony.Sms.READ, 1) }
        /**
         * The update matches by address rather than thread. Every unread provider message from
         * these addresses is marked read, and each address is updated once.
         */
        getMessages(context, threadId).map { it.address }.distinct().forEach { address ->
            try {
                context.contentResolver.update(
                    Telephony.Sms.CONTENT_URI, read,
                    "${Telephony.Sms.ADDRESS} = ? AND ${Telephony.Sms.READ} = 0", arrayOf(address)
                )
            } catch (e: Exception) {
                // A failure for one address is logged, and the remaining addresses are still
                // updated.
                Log.w("SmsRepository", "system markRead failed", e)
            }
        }
    }

    fun threadIdFor(recipient: String): Long = SmsLocalStore.threadIdForAddress(recipient)

    /**
     * Sends [text] on the SIM chosen in SMS settings (the default SIM when none is chosen or it is
     * gone) and records it as a sent message. A failed send records nothing and shows a toast.
     */
    fun sendMessage(context: Context, address: String, text: String) {
        try {
            val sms = smsManagerFor(context)
            // 70 characters fit one SMS in any encoding; longer text is split by the carrier rules.
            if (text.length <= 70) sms.sendTextMessage(address, null, text, null, null)
            else sms.sendMultipartTextMessage(address, null, sms.divideMessage(text), null, null)
            // Recorded only when the send call returns without throwing. With null sent and
            // delivery intents, the later outcome never reaches the app.
            SmsLocalStore.insert(context, address, text, System.currentTimeMillis(), type = 2, read = true)
        } catch (e: Exception) {
            Log.e("SmsRepository", "send failed", e)
            Toast.makeText(context, "Message not sent", Toast.LENGTH_SHORT).show()
        }
    }

    /** The app may write the system SMS provider only while it is the default SMS app. */
    fun canWriteSystem(context: Context): Boolean =
        Telephony.Sms.getDefaultSmsPackage(context) == context.packageName

    @Suppress("DEPRECATION")
    private fun smsManagerFor(context: Context): SmsManager {
        // A slot below 0 means no SIM was chosen.
        val slot = HomeScreenConfig.getSelectedSimSlot(context)
        // A slot with no active subscription, or a SecurityException, leaves subId null. Sending
        // then uses the default manager.
        val subId = if (slot < 0) null else try {
            context.getSystemService(SubscriptionManager::class.java)
                ?.getActiveSubscriptionInfoForSimSlotIndex(slot)?.subscriptionId
        } catch (e: SecurityException) {
            null
        }
        // From API 31 the manager comes from the system service. Older versions use the deprecated
        // static getters, hence the @Suppress.
        if (Build.VERSION.SDK_INT >= 31) {
            val base = context.getSystemService(SmsManager::class.java)!!
            return if (subId != null) base.createForSubscriptionId(subId) else base
        }
        return if (subId != null) SmsManager.getSmsManagerForSubscriptionId(subId) else SmsManager.getDefault()
    }
}
