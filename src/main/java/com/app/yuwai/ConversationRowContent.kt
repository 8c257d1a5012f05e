package com.app.yuwai

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.yuwai.SmsRepository.SmsConversation

/**
 * Both MutableState values are shared across rows, so writes here change how every row draws and
 * whether it can be opened.
 */
internal class ConversationRowContent(
    private val onOpenConversation: (Long, String, String) -> Unit,
    private val conv: SmsConversation,
    private val deletingThreadId: MutableState<Long?>,
    private val navy: Color,
    private val pendingDeleteThreadId: MutableState<Long?>,
    private val shouldMaskOtp: Boolean,
    private val isOtpRevealed: Boolean
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Opening is disabled while any thread is being deleted, not just this one, because
        // deletingThreadId is shared by all rows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = deletingThreadId.value == null) {
                    onOpenConversation(conv.threadId, conv.address, conv.displayName)
                }
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One shared pendingDeleteThreadId means at most one row is armed at a time; arming
            // another row disarms this one.
            val pendingDelete = pendingDeleteThreadId.value == conv.threadId
            val avatarBackground = if (!pendingDelete) {
                Modifier.background(navy)
            } else {
                Modifier
                    .background(
                        Brush.linearGradient(
                            listOf(
                                Color(0xFFEF4444).copy(alpha = 0.18f),
                                Color(0xFFFCA5A5).copy(alpha = 0.18f)
                            )
                        )
                    )
                    .border(
                        1.5.dp,
                        Brush.linearGradient(listOf(Color(0xFFEF4444), Color(0xFFFCA5A5))),
                        CircleShape
                    )
            }
            // The avatar has its own click handler, so tapping it arms or confirms deletion
            // instead of opening the conversation, and shows no ripple.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .then(avatarBackground)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // First tap arms the delete, a second tap on the same thread confirms it.
                        if (pendingDeleteThreadId.value != conv.threadId) {
                            pendingDeleteThreadId.value = conv.threadId
                        } else {
                            // Confirming moves the id into deletingThreadId; pendingDeleteThreadId
                            // is not cleared here, so the avatar keeps its red style and delete
                            // icon.
                            deletingThreadId.value = conv.threadId
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                if (pendingDeleteThreadId.value != conv.threadId) {
                    // Shows the first character uppercased, so "alice" becomes "A"; an empty
                    // display name shows "#".
                    val initial = conv.displayName.firstOrNull()?.toString()?.uppercase() ?: "#"
                    Text(
                        text = initial,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Delete",
                        modifier = Modifier.size(18.dp),
                        tint = Color.White
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // Takes the width left over after the 38dp avatar and 12dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weighted so the timestamp keeps its full width; long names are cut to one
                    // ellipsized line.
                    Text(
                        text = conv.displayName,
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = formatTime(conv.date),
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                }
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The snippet is shown through maskOtpInText using this row's mask and reveal
                    // flags.
                    Text(
                        text = maskOtpInText(shouldMaskOtp, isOtpRevealed, conv.snippet),
                        modifier = Modifier.weight(1f),
                        color = Color.Gray,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The badge appears only for a positive count; zero shows nothing.
                    if (conv.unreadCount > 0) {
                        Spacer(Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFEF4444)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = conv.unreadCount.toString(),
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
