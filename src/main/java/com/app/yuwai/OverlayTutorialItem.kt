/*
 * Adds the rows of the overlay tutorial list to a lazy list, one row per label. Only a row whose
 * label is exactly "Yuwai" is live. It gets a coloured dot and an animated background. Every other
 * row is a fixed mock row: a gray dot and a dark pill bar instead of text. The background reads
 * the three state values while composing, so changes to clickFlash, clickAlpha or blinkAlpha
 * recompose the rows without any other wiring.
 */
package com.app.yuwai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Rows of the overlay tutorial list; only the "Yuwai" row is shown with its label and a "tap" hint.
internal fun LazyListScope.overlayTutorialItems(
    items: List<String>,
    highlight: Color,
    rowBg: Color,
    clickFlash: MutableState<Boolean>,
    clickAlpha: State<Float>,
    blinkAlpha: State<Float>
) {
    items(items) { label ->
        val show = label == "Yuwai"

        // The flash case is checked first, so while clickFlash is true it overrides the blink. For
        // example, with clickFlash true and clickAlpha at 0.4, the row shows highlight at 40%
        // alpha. Rows other than "Yuwai" ignore all three states and keep rowBg as given.
        val bg =
            if (clickFlash.value && show)
                highlight.copy(alpha = clickAlpha.value)
            else if (show)
                rowBg.copy(alpha = blinkAlpha.value)
            else
                rowBg

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(bg)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (show) highlight else Color.Gray)
            )

            Spacer(Modifier.width(8.dp))

            if (show) {
                Text(
                    text         = label,
                    color        = Color.White,
                    fontSize     = 13.sp,
                    fontWeight   = FontWeight.Bold
                )
            } else {
                // This stands in for the label text on non-"Yuwai" rows, at a fixed 88 by 12 dp.
                // RoundedCornerShape(50) means 50 percent corners, which draws a pill.
                Box(
                    Modifier
                        .size(88.dp, 12.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFF383F4F))
                )
            }

            if (show) {
                // The weighted spacer takes up all leftover width, which pushes "tap" to the right
                // edge of the row. It is added only on the "Yuwai" row.
                Spacer(Modifier.weight(1f))
                Text(
                    text         = "tap",
                    color        = highlight,
                    fontSize     = 10.sp,
                    fontWeight   = FontWeight.Bold
                )
            }
        }

        // Adds a 3 dp gap after each row, including the last one.
        Spacer(Modifier.height(3.dp))
    }
}
