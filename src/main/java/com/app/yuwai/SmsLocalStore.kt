/*
 * Keeps a private SQLite copy of SMS messages, filled by copying rows from the system SMS provider
 * and read back as conversation summaries and per-thread message lists. Messages are grouped by a
 * thread id derived only from the sender address, so the same address always lands in the same
 * thread. Deletions are remembered in shared preferences in two forms, per-message fingerprints
 * and per-thread timestamps, and syncFromSystem checks both so deleted messages are not copied
 * back in. Each public call opens its own helper and closes the database before returning. Contact
 * names are looked up lazily and cached in memory.
 */
package com.app.yuwai

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Telephony
import android.util.Log

/**
 * Local SMS store using SQLite — works without default SMS app role.
 * Syncs from system SMS provider on demand.
 */
object SmsLocalStore {

    private const val DB_NAME = "yuwai_sms.db"
    /**
     * Raising this makes onUpgrade drop and recreate the table, discarding every stored message.
     */
    private const val DB_VERSION = 1
    private const val TABLE = "messages"

    /**
     * Maps an address to its display name and is shared by all callers; resolveName caps it at 200
     * entries.
     */
    private val nameCache = mutableMapOf<String, String>()

    /**
     * The table indexes thread_id because getMessages, markRead and deleteThread all filter on it.
     */
    class Helper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // When syncFromSystem writes a row, type is 1 for received and 2 for sent; read is
            // always 0 or 1.
            db.execSQL(
                """CREATE TABLE $TABLE (
                    _id INTEGER PRIMARY KEY AUTOINCREMENT,
                    thread_id INTEGER NOT NULL,
                    address TEXT NOT NULL,
                    body TEXT NOT NULL,
                    date INTEGER NOT NULL,
                    type INTEGER NOT NULL,
                    read INTEGER NOT NULL DEFAULT 0
                )"""
            )
            db.execSQL("CREATE INDEX idx_thread ON $TABLE(thread_id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // There is no migration, so any version change throws away the stored messages.
            db.execSQL("DROP TABLE IF EXISTS $TABLE")
            onCreate(db)
        }
    }

    /**
     * Using the application context lets callers pass an Activity without the helper holding on to
     * it.
     */
    private fun helper(context: Context) = Helper(context.applicationContext)

    /* ── Persist deleted fingerprints so sync() can't re-import them ────
     * Two storage layers:
     *   1. Individually deleted hashes — for single message deletes
     *   2. Deleted thread IDs with timestamp — for thread/bulk deletes.
     *      We store (threadId → maxDateDeleted). Any message from that
     *      thread with date <= maxDateDeleted is treated as deleted,
     *      including ones that didn't exist locally yet.
     */
    private const val DELETED_PREFS = "yuwai_deleted_sms"
    private const val KEY_DELETED_HASHES = "deleted_hashes"
    private const val KEY_DELETED_THREADS = "deleted_threads"

    /**
     * Builds one message's fingerprint as the decimal hashCode of its four fields joined with '|'.
     * deleteThread and syncFromSystem only match when they build it from identical values.
     */
    private fun hashFor(address: String, date: Long, type: Int, body: String): String =
        "$address|$date|$type|$body".hashCode().toString()

    private fun addDeletedHashes(context: Context, hashes: Set<String>) {
        val prefs = context.getSharedPreferences(DELETED_PREFS, Context.MODE_PRIVATE)
        // The set is copied because the one returned by getStringSet must not be modified in
        // place.
        val existing = (prefs.getStringSet(KEY_DELETED_HASHES, mutableSetOf()) ?: mutableSetOf()).toMutableSet()
        existing.addAll(hashes)
        prefs.edit().putStringSet(KEY_DELETED_HASHES, existing).apply()
    }

    /** Record a thread-level deletion with a high-water-mark timestamp. */
    private fun addDeletedThread(context: Context, threadId: Long) {
        val prefs = context.getSharedPreferences(DELETED_PREFS, Context.MODE_PRIVATE)
        val existing = (prefs.getStringSet(KEY_DELETED_THREADS, mutableSetOf()) ?: mutableSetOf()).toMutableSet()
        // The high-water mark is the wall-clock time of the deletion, not the newest message date,
        // so every message already received by then is covered.
        val maxDate = System.currentTimeMillis()
        existing.add("$threadId:$maxDate")
        // Keep only well-formed entries, one per thread, with its latest date
        val merged = existing.mapNotNull { entry ->
            val parts = entry.split(":")
            if (parts.size == 2) try { parts[0].toLong() to parts[1].toLong() } catch (e: Exception) { null }
            else null
        }.groupBy({ it.first }, { it.second })
            .mapValues { (_, dates) -> dates.maxOrNull() ?: 0L }
            .map { (id, date) -> "$id:$date" }
            .toSet()
        prefs.edit().putStringSet(KEY_DELETED_THREADS, merged).apply()
    }

    private fun deletedHashes(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(DELETED_PREFS, Context.MODE_PRIVATE)
        return (prefs.getStringSet(KEY_DELETED_HASHES, mutableSetOf()) ?: mutableSetOf()).toMutableSet()
    }

    /** Returns map of threadId → max date that was deleted */
    private fun deletedThreads(context: Context): Map<Long, Long> {
        val prefs = context.getSharedPreferences(DELETED_PREFS, Context.MODE_PRIVATE)
        val set = prefs.getStringSet(KEY_DELETED_THREADS, mutableSetOf()) ?: mutableSetOf()
        // Parses "threadId:date" entries and skips malformed ones. addDeletedThread keeps one
        // entry per thread, so toMap sees no conflicting keys.
        return set.mapNotNull { entry ->
            val parts = entry.split(":")
            if (parts.size == 2) try { parts[0].toLong() to parts[1].toLong() } catch (e: Exception) { null }
            else null
        }.toMap()
    }

    private fun resolveName(context: Context, address: String): String {
        // Without READ_CONTACTS the raw address is returned and nothing is cached, so a later
        // grant takes effect at once.
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return address
        }
        // Cache hits include addresses with no matching contact, which were cached as the address
        // itself.
        nameCache[address]?.let { return it }
        return try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(address)
            )
            val name = context.contentResolver.query(
                uri,
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }

            // A blank or missing name falls back to the address.
            val resolved = name?.takeIf { it.isNotBlank() } ?: address
            nameCache[address] = resolved
            // mutableMapOf keeps insertion order, so this removes the oldest-inserted address and
            // holds the cache at 200 entries.
            if (nameCache.size > 200) {
                val keys = nameCache.keys.iterator()
                if (keys.hasNext()) { keys.next(); keys.remove() }
            }
            resolved
        } catch (_: Exception) {
            // A lookup error returns the address without caching it, so the next call tries again.
            address
        }
    }

    private fun threadIdFor(address: String): Long {
        // Keeping only digits makes "+1 (555) 010-0199" and "15550100199" share a thread. An
        // address with no digits, such as "BANK", is lowercased to "bank" instead.
        val normalized = address.filter { it.isDigit() }.ifEmpty { address.lowercase() }
        val hash = normalized.hashCode().toLong()
        // Negative hashes are folded to positive, so thread ids are never negative.
        return if (hash < 0) -hash else hash
    }

    /** Sync all messages from the system SMS provider into local DB.
     *  Safe to call even without default SMS role — READ_SMS is enough.
     */
    fun syncFromSystem(context: Context): Int {
        // Returns 0 without opening the database when READ_SMS is not granted.
        if (context.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) return 0

        val db = helper(context).writableDatabase
        var inserted = 0
        try {
            val uri = Telephony.Sms.CONTENT_URI
            val projection = arrayOf(
                Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY,
                Telephony.Sms.DATE,
                Telephony.Sms.TYPE,
                Telephony.Sms.READ
            )
            // Reads oldest first, so rows are inserted in date order.
            val cursor = context.contentResolver.query(uri, projection, null, null, "${Telephony.Sms.DATE} ASC")
            cursor?.use { c ->
                val aCol = c.getColumnIndex(Telephony.Sms.ADDRESS)
                val bCol = c.getColumnIndex(Telephony.Sms.BODY)
                val dCol = c.getColumnIndex(Telephony.Sms.DATE)
                val tCol = c.getColumnIndex(Telephony.Sms.TYPE)
                val rCol = c.getColumnIndex(Telephony.Sms.READ)
                // Both deletion records are loaded once per sync, not once per row.
                val deleted = deletedHashes(context)
                val deletedThreadsMap = deletedThreads(context)

                while (c.moveToNext()) {
                    // If the provider has no address column, every row is skipped.
                    if (aCol < 0) continue
                    if (c.isNull(aCol)) continue
                    val address = c.getString(aCol)
                    val body = if (bCol >= 0) c.getString(bCol) ?: "" else ""
                    // A missing date column stamps the row with the current time.
                    val date = if (dCol >= 0) c.getLong(dCol) else System.currentTimeMillis()
                    val rawType = if (tCol >= 0) c.getInt(tCol) else 1
                    // A missing read column counts as read; any value other than 1 counts as
                    // unread.
                    val read = if (rCol >= 0 && c.getInt(rCol) != 1) 0 else 1
                    // Provider inbox maps to 1, and sent, outbox and failed map to 2. Drafts,
                    // queued messages and any other type are not imported.
                    val type = when (rawType) {
                        Telephony.Sms.MESSAGE_TYPE_INBOX -> 1
                        Telephony.Sms.MESSAGE_TYPE_SENT,
                        Telephony.Sms.MESSAGE_TYPE_OUTBOX,
                        Telephony.Sms.MESSAGE_TYPE_FAILED -> 2
                        else -> continue
                    }
                    val hash = hashFor(address, date, type, body)
                    if (deleted.contains(hash)) continue

                    // Skip if this thread was deleted AND this message is older than
                    // or equal to the deletion timestamp (so re-sent messages still show)
                    val tid = threadIdFor(address)
                    val maxDeletedDate = deletedThreadsMap[tid]
                    // Example: a thread deleted at time 1000 skips a message dated 900 but imports
                    // one dated 1200.
                    if (maxDeletedDate != null && date <= maxDeletedDate) continue

                    // The duplicate check compares address, date and type but not body. A failed
                    // query counts as "not present", so the row is inserted.
                    val exists = try {
                        db.rawQuery(
                            "SELECT _id FROM $TABLE WHERE address=? AND date=? AND type=? LIMIT 1",
                            arrayOf(address, date.toString(), type.toString())
                        ).use { it.moveToFirst() }
                    } catch (e: Exception) {
                        false
                    }

                    if (!exists) {
                        val cv = ContentValues().apply {
                            put("thread_id", tid)
                            put("address", address)
                            put("body", body)
                            put("date", date)
                            put("type", type)
                            put("read", read)
                        }
                        try {
                            db.insert(TABLE, null, cv)
                            // The returned count leaves out rows skipped as deleted or already
                            // present.
                            inserted++
                        } catch (e: Exception) { }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are logged, and the count reached so far is still returned.
            Log.e("SmsLocalStore", "syncFromSystem failed", e)
        } finally {
            // Closing in finally releases the handle even after an error.
            try { db.close() } catch (_: Exception) {}
        }
        return inserted
    }

    /**
     * Gives other classes access to the cached contact lookup.
     */
    fun resolveNamePublic(context: Context, address: String): String = resolveName(context, address)

    /** List all conversations, newest first. */
    fun getConversations(context: Context): List<SmsRepository.SmsConversation> {
        val db = helper(context).readableDatabase
        val cursor = db.query(
            TABLE, null, null, null, null, null, "date DESC"
        )
        if (cursor == null) {
            db.close()
            return emptyList()
        }

        // Holds one summary per thread, keyed by thread_id.
        val threadMap = mutableMapOf<Long, SmsRepository.SmsConversation>()

        val tidCol = cursor.getColumnIndexOrThrow("thread_id")
        val addrCol = cursor.getColumnIndexOrThrow("address")
        val bodyCol = cursor.getColumnIndexOrThrow("body")
        val dateCol = cursor.getColumnIndexOrThrow("date")
        val readCol = cursor.getColumnIndexOrThrow("read")
        cursor.getColumnIndexOrThrow("_id")

        // Rows arrive newest first, so the first row seen for a thread supplies its address, name
        // and last message; later rows only add to unreadCount. Example: rows dated 300 (unread),
        // 200 (read) and 100 (unread) give lastMessage from 300 and unreadCount 2.
        while (cursor.moveToNext()) {
            val tid = cursor.getLong(tidCol)
            val address = cursor.getString(addrCol)
            val date = cursor.getLong(dateCol)
            val isRead = cursor.getInt(readCol) == 1

            val existing = threadMap[tid]
            if (existing == null || date > existing.date) {
                // resolveName runs only when a thread's summary is created or replaced, not for
                // every row.
                threadMap[tid] = SmsRepository.SmsConversation(
                    threadId = tid,
                    address = address,
                    contactName = resolveName(context, address),
                    lastMessage = cursor.getString(bodyCol) ?: "",
                    date = date,
                    unreadCount = if (!isRead) (existing?.unreadCount ?: 0) + 1 else (existing?.unreadCount ?: 0)
                )
            } else if (!isRead) {
                threadMap[tid] = existing.copy(unreadCount = existing.unreadCount + 1)
            }
        }

        cursor.close()
        db.close()
        // Sorting again by the newest message date makes the order independent of map order.
        return threadMap.values.sortedByDescending { it.date }
    }

    /**
     * Returns the thread's messages oldest first, with type passed through exactly as stored.
     */
    fun getMessages(context: Context, threadId: Long): List<SmsRepository.SmsMessageItem> {
        val db = helper(context).readableDatabase
        val cursor = db.query(
            TABLE, null, "thread_id = ?", arrayOf(threadId.toString()),
            null, null, "date ASC"
        )
        if (cursor == null) {
            db.close()
            return emptyList()
        }

        val out = mutableListOf<SmsRepository.SmsMessageItem>()
        val idIdx = cursor.getColumnIndexOrThrow("_id")
        val tidIdx = cursor.getColumnIndexOrThrow("thread_id")
        val addrIdx = cursor.getColumnIndexOrThrow("address")
        val bodyIdx = cursor.getColumnIndexOrThrow("body")
        val dateIdx = cursor.getColumnIndexOrThrow("date")
        val readIdx = cursor.getColumnIndexOrThrow("read")
        val typeIdx = cursor.getColumnIndexOrThrow("type")

        while (cursor.moveToNext()) {
            out.add(
                SmsRepository.SmsMessageItem(
                    cursor.getLong(idIdx),
                    cursor.getLong(tidIdx),
                    cursor.getString(addrIdx),
                    cursor.getString(bodyIdx),
                    cursor.getLong(dateIdx),
                    cursor.getInt(typeIdx),
                    cursor.getInt(readIdx) == 1
                )
            )
        }
        cursor.close()
        db.close()
        return out
    }

    /**
     * Marks every row in the thread as read; getConversations and totalUnread reflect this on
     * their next call.
     */
    fun markRead(context: Context, threadId: Long) {
        val db = helper(context).writableDatabase
        val cv = ContentValues().apply { put("read", 1) }
        db.update(TABLE, cv, "thread_id = ?", arrayOf(threadId.toString()))
        db.close()
    }

    /**
     * Writes one row directly, deriving thread_id the same way as sync so the message joins the
     * existing thread for its address. The type is stored as given, not remapped. Returns the row
     * id from SQLiteDatabase.insert, which is -1 on failure.
     */
    fun insert(context: Context, address: String, body: String, date: Long, type: Int, read: Boolean): Long {
        val db = helper(context).writableDatabase
        val threadId = threadIdFor(address)
        val cv = ContentValues().apply {
            put("thread_id", threadId)
            put("address", address)
            put("body", body)
            put("date", date)
            put("type", type)
            put("read", if (read) 1 else 0)
        }
        val id = db.insert(TABLE, null, cv)
        db.close()
        return id
    }

    /**
     * Lets callers compute the same thread id that stored rows carry.
     */
    fun threadIdForAddress(address: String): Long = threadIdFor(address)

    /** Delete an entire thread by threadId.
     *  Records the timestamp-based thread deletion so sync() never re-imports
     *  any messages from this thread even if they didn't exist locally before.
     */
    fun deleteThread(context: Context, threadId: Long, address: String) {
        // Fingerprints are collected before the rows are deleted because they are built from those
        // rows.
        try {
            // 1. Collect all message hashes in this thread from local DB
            val hashes = mutableSetOf<String>()
            val db = helper(context).readableDatabase
            val cursor = db.query(
                TABLE, arrayOf("address", "body", "date", "type"),
                "thread_id = ?",
                arrayOf(threadId.toString()), null, null, null
            )
            cursor?.use { c ->
                val aCol = c.getColumnIndex("address")
                val bCol = c.getColumnIndex("body")
                val dCol = c.getColumnIndex("date")
                val tCol = c.getColumnIndex("type")
                while (c.moveToNext()) {
                    // A null or missing address falls back to the address argument.
                    val addr = if (aCol >= 0) c.getString(aCol) ?: address else address
                    val body = if (bCol >= 0) c.getString(bCol) ?: "" else ""
                    val date = if (dCol >= 0) c.getLong(dCol) else 0L
                    val type = if (tCol >= 0) c.getInt(tCol) else 1
                    hashes.add(hashFor(addr, date, type, body))
                }
            }
            db.close()
            // Fingerprints only cover messages already stored locally; the thread record also
            // covers provider messages that were never imported.
            if (hashes.isNotEmpty()) addDeletedHashes(context, hashes)
            // Always record the thread-level deletion so future syncs skip these messages
            addDeletedThread(context, threadId)
        } catch (_: Exception) {}

        // 2. Delete from local DB
        try {
            // This runs in its own try, so the local delete still happens if recording the
            // deletion failed.
            val writeDb = helper(context).writableDatabase
            writeDb.delete(TABLE, "thread_id = ?", arrayOf(threadId.toString()))
            writeDb.close()
        } catch (_: Exception) {}

        // 3. Also delete from system SMS provider if we have permission
        if (address.isNotBlank()) {
            try {
                if (SmsRepository.canWriteSystem(context)) {
                    // Deletes provider rows whose address equals the argument exactly, in any
                    // provider thread. A differently formatted number that maps to the same local
                    // thread id is not matched.
                    context.contentResolver.delete(
                        Telephony.Sms.CONTENT_URI,
                        "${Telephony.Sms.ADDRESS} = ?",
                        arrayOf(address)
                    )
                }
            } catch (_: Exception) {}
        }
    }

    fun totalUnread(context: Context): Int {
        // Builds the full conversation list, including contact lookups, only to sum the unread
        // counts.
        return getConversations(context).sumOf { it.unreadCount }
    }
}
