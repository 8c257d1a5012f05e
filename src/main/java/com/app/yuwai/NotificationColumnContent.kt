/*
 * Draws the inside of one sender's notification card in a Compose column, and lets the user
 * dismiss that sender's notifications or unlock them with a PIN. SenderCardContent builds a
 * NotificationColumnContent that holds the card's data and the shared MutableState handles, then
 * runs its Content against the caller's ColumnScope. Two flags choose what is shown. When
 * unlocked, a header appears with a delete button and an optional open button. When collapsed, the
 * card shows a two-line preview or a protected notice; when expanded and locked, a PIN prompt;
 * when expanded and unlocked, every message. Deleting is two writes to shared state: ids go into
 * leavingIds so their rows animate out, then after a delay they leave notifications.
 */
package com.app.yuwai

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds one card's inputs for a single composition. The MutableState fields belong to the caller
 * and are shared with it, so every write here (leavingIds, notifications, pinEntry, pinError)
 * recomposes whatever reads them. notifs must be non-empty, because Content calls first() on it,
 * which throws on an empty list.
 */
private class NotificationColumnContent(
    private val notifs: List<StoredNotification>,
    private val readPkgs: MutableState<Set<String>>,
    private val isLocked: Boolean,
    private val isExpanded: Boolean,
    private val navy: Color,
    private val context: Context,
    private val scope: CoroutineScope,
    private val sender: String,
    private val leavingIds: MutableState<Set<Int>>,
    private val notifications: MutableState<List<StoredNotification>>,
    private val pinEntry: MutableState<String>,
    private val pinError: MutableState<Boolean>,
    private val expandedSenders: MutableState<Set<String>>
) {
    /**
     * Content is a member extension, so it needs both this instance and a ColumnScope receiver.
     * The isLocked and isExpanded flags pick one of four layouts, and every branch reads the same
     * notifs list.
     */
    @Composable
    @OptIn(ExperimentalFoundationApi::class)
    fun ColumnScope.Content() {
                // The effect is keyed on the first notification's id. It runs on the first
                // composition and again whenever a different notification moves to the front.
                // Adding or removing later items does not restart it.
                LaunchedEffect(notifs.first().id) {
                    markRead(notifs, readPkgs)
                }

                // The 300 ms size animation smooths height changes between layouts, for example
                // when the preview swaps for the full list or when rows are removed.
                Column(
                    modifier = Modifier
                        .padding(16.dp)
                        .animateContentSize(animationSpec = tween(300))
                ) {
                    // Sender header row — hidden when locked
                    if (!isLocked) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Color.White)
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The pill shows the sender string exactly as passed in; nothing here
                            // shortens it.
                            Text(
                                text  = sender,
                                color = Color.Black,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // The setting is read through context on every composition, so a change
                        // shows up the next time this card recomposes.
                        if (HomeScreenConfig.isClickToOpenAppsEnabled(context)) { // open button only while click-to-open is on
                        Spacer(modifier = Modifier.width(6.dp))
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = 0.15f))
                                .clickable {
                                    // Passes the whole list to openNotification; which entry is
                                    // opened is left to that function.
                                    openNotification(context, notifs)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = "↗", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                        }
                        Spacer(modifier = Modifier.width(6.dp))
                        // A tap removes every notification in the list at once. A long press
                        // removes them one by one, and both paths drive the same leavingIds state.
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = 0.15f))
                                .combinedClickable(
                                    onClick      = {
                                        scope.launch {
                                            // Fade and collapse the column immediately
                                            val ids = notifs.map { it.id }.toSet()
                                            // The tap path adds all ids without checking
                                            // leavingIds first, because adding an id that is
                                            // already in the set leaves the set unchanged.
                                            leavingIds.value = leavingIds.value + ids
                                            // Delay removal until animation completes
                                            kotlinx.coroutines.delay(320)
                                            leavingIds.value = leavingIds.value - ids
                                            // The filter uses only the ids captured at tap time,
                                            // and it reads notifications.value after the delay.
                                            // Notifications that arrived during those 320 ms are
                                            // therefore kept.
                                            notifications.value = notifications.value
                                                .filter { it.id !in ids }
                                        }
                                    },
                                    onLongClick       = {
                                        scope.launch {
                                            // A long press removes the items one by one, with
                                            // roughly 380 ms per item (a 320 ms exit plus a 60 ms
                                            // gap). For example, 3 items are gone after about 1140
                                            // ms. An id that is already leaving, such as one
                                            // removed by a tap still in progress, is skipped so it
                                            // is not removed twice.
                                            notifs.forEach { n ->
                                                if (n.id !in leavingIds.value) {
                                                    leavingIds.value = leavingIds.value + n.id
                                                    kotlinx.coroutines.delay(320)
                                                    leavingIds.value = leavingIds.value - n.id
                                                    // notifications is read again after each delay, so
                                                    // changes made elsewhere during the animation are
                                                    // not lost. Only this single id is dropped.
                                                    notifications.value = notifications.value.filter { it.id != n.id }
                                                    kotlinx.coroutines.delay(60)
                                                }
                                            }
                                        }
                                    },
                                    onLongClickLabel  = "Delete all messages from this app"
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Delete,
                                contentDescription = "Delete message",
                                modifier = Modifier.size(13.dp),
                                tint = Color(0xFFEF4444)
                            )
                        }
                    }
                    } // end if (!isLocked)

                    // The spacer is outside the lock check, so the 12 dp gap stays even when the
                    // header is hidden.
                    Spacer(modifier = Modifier.height(12.dp))

                    // Latest message preview
                    if (!isExpanded) {
                        // When locked, a fixed notice is drawn instead of any message text, so no
                        // message content is composed while the card is protected and collapsed.
                        if (isLocked) {
                            Text(
                                text      = "Notification is protected",
                                color     = Color.White.copy(alpha = 0.50f),
                                fontSize  = 14.sp,
                                modifier  = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                                textAlign = TextAlign.Center
                            )
                        } else {
                            // The preview uses the first list element and is cut to two lines with
                            // an ellipsis.
                            Text(
                                text     = notifs.first().messageText,
                                color    = Color(0xFFD1D5DB),
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                            )
                            // The count leaves out the previewed item. For example, 3
                            // notifications give "+2 more", and a single notification shows no
                            // count line.
                            if (notifs.size > 1) {
                                Spacer(modifier = Modifier.height(12.dp))
                                Text(
                                    text      = "+${notifs.size - 1} more",
                                    color     = Color(0xFF6B7280),
                                    fontSize  = 11.sp
                                )
                            }
                        }
                    }

                    // Only the expanded-and-locked case reaches this prompt. A locked card that is
                    // collapsed shows only the notice above, with no way to enter a PIN in this
                    // view.
                    if (isExpanded && isLocked) {
                        // Inline PIN prompt inside this column
                        Text(text = "Enter PIN", color = Color.White, fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.height(8.dp))
                        // Input is cleaned on every change: non-digits are dropped and only the
                        // first four digits are kept. For example, typing "12a345" stores "1234".
                        // Each edit also clears pinError, so "Wrong PIN" disappears as soon as the
                        // user types again.
                        OutlinedTextField(
                            value                = pinEntry.value,
                            onValueChange        = { v ->
                                val digits = v.filter { it.isDigit() }.take(4)
                                pinEntry.value = digits
                                pinError.value = false
                            },
                            modifier             = Modifier.fillMaxWidth(),
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions      = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            singleLine           = true,
                            colors               = OutlinedTextFieldDefaults.colors(
                                focusedTextColor     = Color.White,
                                unfocusedTextColor   = Color.White,
                                cursorColor          = Color.White,
                                focusedBorderColor   = navy,
                                unfocusedBorderColor = Color(0xFF1E2D50)
                            )
                        )
                        // This column only displays pinError; setting it to true is left to the
                        // unlock handler.
                        if (pinError.value) {
                            Text("Wrong PIN", color = Color(0xFFEF4444), fontSize = 12.sp)
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            modifier              = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment     = Alignment.Top
                        ) {
                            // Hands the entered digits and the error flag to unlockWithPin. What
                            // happens on a correct or wrong PIN is decided there, not in this
                            // column.
                            OutlinedButton(
                                onClick = { unlockWithPin(context, pinEntry, pinError) },
                                modifier = Modifier.weight(1f).height(40.dp),
                                shape  = RoundedCornerShape(50),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color.Black,
                                    contentColor   = Color.White
                                ),
                                border = BorderStroke(2.dp, Color(0xFFB0B0B0).copy(alpha = 0.5f))
                            ) { unlockLabel() }
                            // Passes this card's sender together with the shared expandedSenders
                            // set to collapseSender. Nothing here clears pinEntry on cancel.
                            OutlinedButton(
                                onClick = { collapseSender(sender, expandedSenders); },
                                modifier = Modifier.weight(1f).height(40.dp),
                                shape  = RoundedCornerShape(50),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color.Black,
                                    contentColor   = Color.White
                                ),
                                border = BorderStroke(2.dp, Color(0xFFB0B0B0).copy(alpha = 0.5f))
                            ) { cancelLabel() }
                        }
                    }

                    // All messages list (visible when expanded and not locked)
                    if (isExpanded && !isLocked) {
                        // Each row stays visible while its id is not in leavingIds. On removal,
                        // the row slides right by its full width over 300 ms, because the lambda
                        // returns the full width, while fading over 220 ms. Both delete paths wait
                        // 320 ms, which outlasts both animations, before dropping the item.
                        notifs.forEachIndexed { index, notif ->
                            AnimatedVisibility(
                                visible = notif.id !in leavingIds.value,
                                exit    = slideOutHorizontally(animationSpec = tween(300)) { it } +
                                          fadeOut(animationSpec = tween(220), targetAlpha = 0f)
                            ) {
                                // The inner Column groups the divider, text and time, so all three
                                // animate out together as one unit.
                                Column {
                            // A divider goes only between rows, never above the first, so one
                            // message shows no divider.
                            if (index > 0) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(top = 10.dp),
                                    color    = Color.White.copy(alpha = 0.15f),
                                    thickness = 0.5.dp
                                )
                            }
                            // Unlike the collapsed preview, the full text is shown with no line
                            // limit.
                            Text(
                                text     = notif.messageText,
                                color    = Color(0xFFE7E9EC),
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                modifier = Modifier.padding(top = 8.dp)
                            )
                            Row(
                                modifier              = Modifier.fillMaxWidth(),
                                verticalAlignment     = Alignment.CenterVertically
                            ) {
                                // The weighted Column fills the row's width, so the time label
                                // sits at the start.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text      = notif.timeLabel,
                                        color     = Color(0xFF9BAAB0),
                                        fontSize  = 11.sp,
                                        modifier  = Modifier.padding(top = 6.dp)
                                    )
                                }
                            }
                                } // end inner Column
                            } // end AnimatedVisibility
                        }
                    }
                }

    }
}

/** The body of one sender card (header, preview, PIN prompt, list): runs NotificationColumnContent. */
@Composable
internal fun ColumnScope.SenderCardContent(
    notifs: List<StoredNotification>,
    readPkgs: MutableState<Set<String>>,
    isLocked: Boolean,
    isExpanded: Boolean,
    navy: Color,
    context: Context,
    scope: CoroutineScope,
    sender: String,
    leavingIds: MutableState<Set<Int>>,
    notifications: MutableState<List<StoredNotification>>,
    pinEntry: MutableState<String>,
    pinError: MutableState<Boolean>,
    expandedSenders: MutableState<Set<String>>
) {
    // with() supplies the instance as the dispatch receiver, and this function's own ColumnScope
    // supplies the extension receiver that Content needs. A new instance is built on every
    // recomposition, so it always holds the latest arguments and keeps no state of its own between
    // calls.
    with(
        NotificationColumnContent(
            notifs, readPkgs, isLocked, isExpanded, navy, context, scope, sender,
            leavingIds, notifications, pinEntry, pinError, expandedSenders
        )
    ) { Content() }
}
