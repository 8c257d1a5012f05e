package com.app.yuwai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A 36 by 4dp pill with 12dp above and 4dp below, clipped to a circle shape so its ends are round.
 */
@Composable
private fun dragHandleContent() { Box(
    modifier = Modifier
        .padding(top = 12.dp, bottom = 4.dp)
        .width(36.dp).height(4.dp)
        .clip(CircleShape)
        .background(Color.Black.copy(alpha = 0.3f))
) }
/**
 * RowScope receiver fits a Button content slot, which lays out its children in a Row.
 */
@Composable
private fun RowScope.okButtonContent() {
    Text("Ok", fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
