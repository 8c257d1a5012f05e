package com.app.yuwai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * What the main screen's top bar shows. It is the AnimatedContent target, so a change of title or
 * badge animates the bar.
 */
data class TitleInfo(val title: String, val showBeta: Boolean = false)

/** The top-bar title, with the amber "Beta" badge after it when [TitleInfo.showBeta] is set. */
@Composable
fun YuwaiTopTitle(info: TitleInfo) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A weight with fill = false lets a long title shrink and end in an ellipsis so the badge
        // stays visible. A short title keeps only its own width.
        Text(
            text = info.title,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false)
        )
        // The spacer sits inside the check, so a title without the badge has no trailing gap.
        if (info.showBeta) {
            Spacer(Modifier.width(8.dp))
            // The badge colour at 15% alpha gives the label a faint backdrop. The rounded clip
            // comes before the background, so the corners are cut.
            Box(Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xFFFFC107).copy(alpha = 0.15f))) {
                ComposableSingletonsMainActivityKt.`lambda$738143137`(currentComposer, 0)
            }
        }
    }
}
