/*
 * Draws one SMS message as a chat bubble inside a lazy list item. ConversationItemContent holds
 * the message list and display flags, and invoking it with an index picks that message, sets its
 * side from the message type and builds a shaped, coloured bubble with the body text above its
 * time. messageItemContent builds a fresh ConversationItemContent on each call and invokes it at
 * once, so nothing is kept between items.
 */
package com.app.yuwai

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Takes the whole list so callers pass only an index, which must lie within items; isOtpRevealed
 * only matters while shouldMaskOtp is true.
 */
class ConversationItemContent(
    private val items: List<SmsRepository.SmsMessageItem>,
    private val incomingBubble: Color,
    private val shouldMaskOtp: Boolean,
    private val isOtpRevealed: Boolean
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Any type value other than 2 is drawn as incoming.
        val isOutgoing = item.type == 2 // MESSAGE_TYPE_SENT
        // The corner on the sender's side stays at 4 dp as a tail: bottom-right for outgoing,
        // bottom-left for incoming.
        val bubbleShape = RoundedCornerShape(
            topStart = 18.dp, topEnd = 18.dp,
            bottomStart = if (isOutgoing) 18.dp else 4.dp,
            bottomEnd = if (isOutgoing) 4.dp else 18.dp
        )

        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            contentAlignment = if (isOutgoing) Alignment.CenterEnd else Alignment.CenterStart
        ) {
            // Outgoing bubbles get a translucent green gradient fill and a solid gradient border
            // on the same shape; incoming ones use the caller's plain colour.
            val bubbleStaticModifier = if (isOutgoing) {
                Modifier
                    .background(Brush.linearGradient(listOf(Color(0xFF22C55E).copy(alpha = 0.18f), Color(0xFF86EFAC).copy(alpha = 0.18f))))
                    .border(1.5.dp, Brush.linearGradient(listOf(Color(0xFF22C55E), Color(0xFF86EFAC))), bubbleShape)
            } else {
                Modifier.background(incomingBubble)
            }

            // clip comes before the background so the fill follows the rounded shape, and padding
            // comes last so it insets the text within the fill.
            Column(
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .clip(bubbleShape)
                    .then(bubbleStaticModifier)
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                 // Masking is requested only while the flag is on and not revealed.
                 Text(
                     text = maskOtpInText(shouldMaskOtp && !isOtpRevealed, isOutgoing, item.body),
                     color = Color.White,
                     fontSize = 14.sp,
                     lineHeight = 18.sp
                 )
                 Spacer(modifier = Modifier.height(4.dp))
                 Text(
                     text = formatTime(item.date),
                     color = if (isOutgoing) Color.White.copy(alpha = 0.75f) else Color.Gray,
                     fontSize = 10.sp,
                     modifier = Modifier.align(Alignment.End)
                 )
            }
        }
    }
}

/** One SMS bubble of the conversation list: runs ConversationItemContent with the OTP not revealed. */
@Composable
internal fun LazyItemScope.messageItemContent(
    messages: List<SmsRepository.SmsMessageItem>,
    index: Int,
    bubbleColor: Color,
    maskOtp: Boolean,
    @Suppress("UNUSED_PARAMETER") isGroup: Boolean
) {
    ConversationItemContent(messages, bubbleColor, maskOtp, false)(this, index)
}
