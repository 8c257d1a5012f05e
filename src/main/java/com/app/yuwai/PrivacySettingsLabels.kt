package com.app.yuwai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * These lambdas are created once at top level, so every caller shares the same instances; the
 * RowScope receiver lets them be passed straight as a Button or TextButton content slot.
 */
val applyLabel: @Composable RowScope.() -> Unit = {
    // Draws the APPLY label
    Text("Apply", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
}

val activeLabel: @Composable RowScope.() -> Unit = {
    // Draws the ACTIVE label
    Text("Active", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
}

/**
 * Unlike the labels, the close mark and arrows take no RowScope receiver, so they fit plain
 * composable slots such as an icon parameter.
 */
val closeIcon: @Composable () -> Unit = {
    // Draws the CLOSE mark
    Text("✕", fontSize = 12.sp, color = Color(0xFFEF4444))
}

val okLabel: @Composable RowScope.() -> Unit = {
    // Draws the OK label
    Text("OK", color = Color(0xFF4F46E5))
}

/**
 * The two down arrows and the two up arrows are identical; edit both of a pair together or the
 * toggles will drift apart in look.
 */
val arrowDownIcon: @Composable () -> Unit = {
    // Draws the TOGGLE arrow
    Text("▼", fontSize = 18.sp, color = Color(0xFF6B7280))
}

val arrowDownIconSecond: @Composable () -> Unit = {
    // Draws the TOGGLE arrow
    Text("▼", fontSize = 18.sp, color = Color(0xFF6B7280))
}

val cancelLabel: @Composable RowScope.() -> Unit = {
    // Draws the CANCEL label
    Text("Cancel", color = Color(0xFF9CA3AF))
}

val silencedNotificationsHint: @Composable () -> Unit = {
    // Draws the QUESTION text
    Text("Why are notifications silenced?", color = Color(0xFF6B7280), fontSize = 12.sp)
}

val addSlotLabel: @Composable RowScope.() -> Unit = {
    // Draws the ADD SLOT label
    Text("+  Add Slot", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
}

val arrowUpIcon: @Composable () -> Unit = {
    // Draws the TOGGLE arrow
    Text("▲", fontSize = 18.sp, color = Color(0xFF6B7280))
}

val buyPlusLabel: @Composable RowScope.() -> Unit = {
    // Draws the BUY PLUS label
    Text("Buy Plus", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
}

val arrowUpIconSecond: @Composable () -> Unit = {
    // Draws the TOGGLE arrow
    Text("▲", fontSize = 18.sp, color = Color(0xFF6B7280))
}
