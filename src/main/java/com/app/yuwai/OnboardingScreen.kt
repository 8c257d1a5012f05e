package com.app.yuwai

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * AnimatedVisibilityScope receiver means this is only called inside an AnimatedVisibility block.
 */
@Composable
private fun AnimatedVisibilityScope.completeSetupContent() {
    Text(
        text = "Complete Setup",
        color = Color.White,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun AnimatedVisibilityScope.completeSetupDescriptionContent() {
    // Text at 40% white reads as secondary to the title. Line height set above font size keeps
    // wrapped lines apart.
    Text(
        text = "Complete the required setup to use YUWAI. Enable notification access, allow autostart, and disable battery optimization.",
        color = Color.White.copy(alpha = 0.4f),
        fontSize = 13.sp,
        lineHeight = 18.sp
    )
}
