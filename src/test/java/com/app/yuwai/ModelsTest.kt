/*
 * Tests of the model layer: the NotificationStore cap and removal, PrivacyMode parsing, the SMS
 * store and repository over a fake system provider, SessionLock relocking on screen off, the
 * integrity request with no store app, and rendering an edited image to a file. @Config swaps in
 * the plain Application, so no app class's onCreate setup runs and SessionLock.init is called by
 * hand. Native graphics mode gives bitmaps real pixels, which the render test reads back.
 */
package com.app.yuwai

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTelephony
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The system SMS provider as SmsLocalStore reads it: one in-memory table behind content://sms. */
class FakeSmsProvider : ContentProvider() {
    /**
     * Set in onCreate; the test inserts rows through this handle directly, without going through
     * the provider.
     */
    lateinit var db: SQLiteDatabase
    override fun onCreate(): Boolean {
        // A null path makes an in-memory database, which is lost when closed.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER)")
        return true
    }
    /**
     * Every uri maps to the one sms table; groupBy and having are not used, and projection,
     * selection, arguments and order are passed through.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = db.query("sms", p, s, a, null, null, o)
    /**
     * Appends the new row id to the given uri; the id is -1 when the insert fails.
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("sms", null, v))
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = db.update("sms", v, s, a)
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = db.delete("sms", s, a)
    override fun getType(uri: Uri): String? = null
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ModelsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun notif(sender: String) =
        StoredNotification(NotificationStore.nextId(), "com.whatsapp", sender, "hello", 0L, "12:00")

    @Test
    fun notificationStoreKeepsNewest500AndRemovesAndClears() {
        NotificationStore.clear()
        val first = notif("first")
        NotificationStore.add(first)
        repeat(500) { NotificationStore.add(notif("n$it")) }
        val list = NotificationStore.notifications
        assertEquals(500, list.size)
        assertEquals("n499", list.first().sender)
        assertFalse(list.any { it.id == first.id })

        NotificationStore.remove(listOf(list[0].id, list[2].id))
        assertEquals(listOf("n498", "n496"), NotificationStore.notifications.take(2).map { it.sender })

        // The daily auto-clear of HomeScreenConfig empties the store on the first call of a day.
        HomeScreenConfig.maybeAutoClearNotifications(ctx)
        assertTrue(NotificationStore.notifications.isEmpty())
    }

    @Test
    fun privacyModeFromUnknownValueIsShowBoth() {
        assertEquals(PrivacyMode.SHOW_BOTH, PrivacyMode.from(42))
        assertEquals(PrivacyMode.HIDE_BOTH, PrivacyMode.from(PrivacyMode.HIDE_BOTH.value))
    }

    @Test
    fun smsRepositoryOverLocalStoreAndSystemProvider() {
        val provider = Robolectric.setupContentProvider(FakeSmsProvider::class.java, "sms")
        fun row(address: String, body: String, date: Long, type: Int, read: Int) =
            provider.db.insert("sms", null, ContentValues().apply {
                put("address", address); put("body", body); put("date", date); put("type", type); put("read", read)
            })
        // The first two rows share one number written two ways, and the test expects them in a
        // single thread. The draft row is expected to be skipped, which is why the sync counts 3
        // of the 4 rows.
        row("+1 555-0100", "hi there", 1000, Telephony.Sms.MESSAGE_TYPE_INBOX, 0)
        row("15550100", "reply", 2000, Telephony.Sms.MESSAGE_TYPE_SENT, 1)
        row("777", "other", 3000, Telephony.Sms.MESSAGE_TYPE_INBOX, 1)
        row("777", "draft", 4000, Telephony.Sms.MESSAGE_TYPE_DRAFT, 1)
        // READ_SMS is granted so that the read of the system provider is permitted.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.READ_SMS)

        assertEquals(3, SmsLocalStore.syncFromSystem(ctx))
        val convs = SmsRepository.getConversations(ctx)
        // Conversations are ordered newest first: 777 has its latest row at 3000, before the other
        // thread's row at 2000.
        assertEquals(listOf("777", "15550100"), convs.map { it.displayName })
        val thread = convs[1]
        assertEquals(SmsRepository.threadIdFor("+1 555-0100"), thread.threadId)
        assertEquals("reply", thread.snippet)
        // Of that thread's rows, only the inbox one is unread (read = 0), so the count is 1.
        assertEquals(1, thread.unreadCount)
        // Messages come oldest first with their Telephony types: inbox is 1 and sent is 2.
        assertEquals(listOf("hi there" to 1, "reply" to 2),
            SmsRepository.getMessages(ctx, thread.threadId).map { it.body to it.type })

        // As the default SMS app, marking read reaches the system provider too.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ctx.packageName)
        assertTrue(SmsRepository.canWriteSystem(ctx))
        SmsRepository.markThreadRead(ctx, thread.threadId)
        assertEquals(0, SmsRepository.getConversations(ctx)[1].unreadCount)
        // The raw count on the fake table shows that the read flag was written through to the
        // system provider, not only to the local store.
        provider.db.rawQuery("SELECT COUNT(*) FROM sms WHERE read = 0", null).use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }

        // No SIM chosen: the default SmsManager sends, and the message is recorded as sent.
        SmsRepository.sendMessage(ctx, "+1 555-0100", "on my way")
        val sent = shadowOf(ctx.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("+1 555-0100" to "on my way", sent.destinationAddress to sent.text)
        val last = SmsRepository.getMessages(ctx, thread.threadId).last()
        // The local copy of the sent message is stored as type 2 and read.
        assertEquals(Triple("on my way", 2, true), Triple(last.body, last.type, last.read))

        // A chosen slot sends on that slot's subscription.
        shadowOf(ctx.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo())
        HomeScreenConfig.setSelectedSimSlot(ctx, 1)
        SmsRepository.sendMessage(ctx, "777", "sim two")
        val sim2 = ctx.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(7)
        assertEquals("sim two", shadowOf(sim2).lastSentTextMessageParams.text)
        provider.db.close()
    }

    @Test
    fun sessionLockRelocksOnScreenOff() {
        // init must run first so the screen-off receiver exists; idling the looper then delivers
        // the broadcast.
        SessionLock.init(ctx)
        SessionLock.unlock()
        assertTrue(SessionLock.isUnlocked)
        ctx.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SessionLock.isUnlocked)
    }

    @Test
    fun integrityRequestWithoutPlayStoreFailsOnce() {
        val calls = mutableListOf<Pair<Boolean, String?>>()
        // The second argument is the nonce string; the callback gets a success flag and an error
        // message.
        PlayIntegrityHelper.requestIntegrityVerdict(ctx, "bm9uY2UtZm9yLWEtdGVzdA") { ok, err -> calls += ok to err }
        // Polls up to 30 times, 100 ms apart, idling the main looper each time, because the
        // failure may be reported from another thread.
        repeat(30) { if (calls.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } }
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one callback: failed, with an error naming the Play Store.
        assertEquals(1, calls.size)
        assertFalse(calls[0].first)
        assertTrue(calls[0].second!!.contains("Play Store"))
    }

    @Test
    fun renderEditedImageDrawsTextInItsColourIntoAFile() {
        val src = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // Red text at full red, with a font fraction of 0.3 and a rotation of 10 on a 200 by 100
        // black source.
        val st = InstaEditState().apply { text = "WW"; r = 255f; g = 0f; b = 0f; fontFrac = 0.3f; rot = 10f }
        val file = renderEditedImage(ctx, src, st)!!
        assertEquals(ctx.filesDir, file.parentFile)
        val out = file.inputStream().use { BitmapFactory.decodeStream(it) }
        val pixels = IntArray(out.width * out.height).also { out.getPixels(it, 0, out.width, 0, 0, out.width, out.height) }
        // More than 100 pixels are pure red while the corner stays black, so the text is drawn in
        // its colour without covering the whole image.
        assertTrue(pixels.count { it == Color.RED } > 100)
        assertEquals(Color.BLACK, out.getPixel(0, 0))

        src.recycle()
        // A recycled source gives null instead of throwing.
        assertNull(renderEditedImage(ctx, src, st))
    }
}
