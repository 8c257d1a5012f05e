package com.app.yuwai

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Receiver is LazyItemScope, so this belongs inside a lazy list item. The spacer pushes the
 * placeholder 40dp below the list top.
 */
@Composable
private fun LazyItemScope.emptyChatContent() {
    Spacer(modifier = Modifier.height(40.dp))
    // Full width lets the center alignment place the text in the middle of the row, not at its
    // start.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "No messages yet. Say hi!",
            color = Color.Gray,
            fontSize = 14.sp
        )
    }
}
