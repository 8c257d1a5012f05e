/*
 * Draws one stored notification as a left-aligned, full-width column: the message text in light
 * grey, a 2 dp gap, then a smaller, darker timestamp line. The caller passes the row's position
 * among one sender's notifications, so only rows after the first get a 10 dp spacer above them.
 * The function extends AnimatedVisibilityScope, so it can only be called from inside an
 * AnimatedVisibility content block.
 */
package com.app.yuwai

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date

@Composable
internal fun AnimatedVisibilityScope.HomeScreenNotificationRows(
    index: Int,
    notif: StoredNotification
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Gap between consecutive notifications of the same sender
        if (index > 0) {
            Spacer(modifier = Modifier.height(10.dp))
        }
        Text(
            text = notif.messageText,
            color = Color(0xFFD1D5DB),
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        Spacer(modifier = Modifier.height(2.dp))

        // Timestamp
        val timeStr = TIME_FORMAT.format(Date(notif.timestamp))
        // The Date constructor reads notif.timestamp as milliseconds since the epoch. TIME_FORMAT
        // then turns it into the text shown here.
        Text(
            text = timeStr,
            color = Color(0xFF6B7280),
            fontSize = 11.sp
        )
    }
}
