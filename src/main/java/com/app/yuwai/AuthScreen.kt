package com.app.yuwai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Receiver is RowScope, so this text can only be placed inside a Row, such as a button's content
 * slot.
 */
@Composable
private fun RowScope.laterTextContent() {
    Text(
        text = "I'll do this later",
        color = Color.White.copy(alpha = 0.5f),
        fontSize = 14.sp
    )
}
