/*
 * Searches the contacts' phone rows for a display name or number containing the query, and returns
 * at most 20 Recipients with distinct trimmed numbers. Without READ_CONTACTS permission it returns
 * an empty list. An exception thrown during the query ends the search, and the entries collected
 * so far are returned.
 */
package com.app.yuwai

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

/**
 * Looks up the contacts in the address book that match the input; returns names and numbers.
 */
suspend fun findContactMatches(
    activity: Activity,
    query: String
): List<Recipient> {
    val list = mutableListOf<Recipient>()

    val hasPermission = ContextCompat.checkSelfPermission(
        activity,
        Manifest.permission.READ_CONTACTS
    ) == PackageManager.PERMISSION_GRANTED

    if (!hasPermission) {
        return emptyList()
    }

    try {
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        val selection =
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ? OR " +
                    "${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ?"
        // The query is wrapped in % on both sides, so "ann" matches a contact named "Joanna" or
        // any number containing it.
        val selectionArgs = arrayOf("%$query%", "%$query%")

        activity.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            null
        )?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            // The limit counts only added entries, so skipped rows don't use up any of the 20
            // places.
            while (cursor.moveToNext() && list.size < 20) {
                // A missing column (index -1) or a null value becomes an empty string.
                val name = if (nameIndex >= 0) cursor.getString(nameIndex) ?: "" else ""
                val number = if (numberIndex >= 0) cursor.getString(numberIndex) ?: "" else ""
                if (name.isBlank() && number.isBlank()) continue
                val normalized = number.trim()
                // A row without a number is dropped even when it has a name.
                if (normalized.isBlank()) continue
                // Numbers are compared exactly after trimming, so " 555 1234" and "5551234" are
                // kept as two entries.
                if (list.any { it.phone == normalized }) continue
                // A blank name falls back to the number.
                list.add(
                    Recipient(
                        name = if (name.isBlank()) normalized else name,
                        phone = normalized
                    )
                )
            }
        }
    } catch (_: Exception) {
        // A failed contacts query is ignored; the results collected so far are returned.
    }

    return list
}
