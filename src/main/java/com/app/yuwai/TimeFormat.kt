package com.app.yuwai

import android.content.Context
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Hour and minute of a notification (main thread only: SimpleDateFormat is not thread-safe). */
val TIME_FORMAT = SimpleDateFormat("HH:mm", Locale.getDefault())

/** Short SMS time label: the time for today, the day for this year, the full date otherwise. */
fun formatTime(date: Long): String {
    // Both calendars use the default time zone, so "today" and "this year" mean the device's local
    // day and year.
    val then = Calendar.getInstance().apply { timeInMillis = date }
    val now = Calendar.getInstance()
    val pattern = when {
        then.get(Calendar.YEAR) != now.get(Calendar.YEAR) -> "d MMM yyyy"
        // Day of year is compared only once the years match, so the same date in another year
        // never counts as today.
        then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) -> "d MMM"
        else -> "HH:mm"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(date))
}

/** True when the system uses gesture navigation (Settings.Secure "navigation_mode" 2). */
fun isGestureNavigation(context: Context): Boolean =
    try {
        // A device without the setting reads as 0 and counts as not using gestures.
        Settings.Secure.getInt(context.contentResolver, "navigation_mode", 0) == 2
    } catch (e: Exception) {
        false
    }
