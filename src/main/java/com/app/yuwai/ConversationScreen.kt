/*
 * Shows one message thread as a list above a single-line input and a Send button. The list comes
 * from loadMessagesInto when the thread id is set. It is then replaced every two seconds by
 * queryMessages, and again by refreshAfterSend after each send; nothing merges lists, so each
 * result replaces the last. Scrolling follows one rule: jump to the end on the first non-empty
 * load, and after that scroll only when the newest message has type 2 or the user was already near
 * the end. The rule applies both when the count changes and when the keyboard opens. maskOtpInText
 * stars out short digit runs in received text when masking is on.
 */
package com.app.yuwai

import android.content.Context
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A spacer and a centred grey line for an empty thread; the LazyItemScope receiver means it can
 * only be called inside a list item block.
 */
@Composable
private fun LazyItemScope.emptyChatContent() {
    Spacer(modifier = Modifier.height(40.dp))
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

@Composable
fun ConversationScreen(
    context: Context,
    threadId: Long,
    address: String,
    onAction: () -> Unit,
    initialDisplayName: String = "",
    isGroup: Boolean = false
) {
    val backgroundColor = Color(0xFF121318)
    val bubbleColor = Color(0xFF2A2A33)
    // Read once each time the screen enters composition, because remember has no keys, so toggling
    // either protection setting takes effect the next time the screen is opened; both settings
    // must be on for masking.
    val maskOtp = remember {
        HomeScreenConfig.isOtpProtectionEnabled(context) &&
            HomeScreenConfig.isOnScreenProtectionEnabled(context)
    }

    var messages by remember { mutableStateOf<List<SmsRepository.SmsMessageItem>>(emptyList()) }
    // Keyed on the three inputs, so a new thread or name resets it; a blank initial name shows the
    // raw address until the effect below resolves one.
    var displayName by remember(initialDisplayName, threadId, address) {
        mutableStateOf(initialDisplayName.ifBlank { address })
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    var inputText by remember { mutableStateOf("") }
    // Keyed on threadId, so opening another thread jumps straight to its end again instead of
    // animating there.
    var firstLoad by remember(threadId) { mutableStateOf(true) }

    // True when nothing is laid out yet or when the last visible row is one of the final two. It
    // reads both the layout info and messages, so it is recomputed when either changes. Example:
    // with 10 messages, last visible index 8 gives 8 >= 8, which is true; index 7 gives false.
    val atBottom by remember {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()
            lastVisible == null || lastVisible.index >= messages.size - 2
        }
    }

    var inputHasFocus by remember { mutableStateOf(false) }

    // Picks the title source in this order: a given name, then a lookup by address, then a lookup
    // by thread id. With none of them, the remembered value stays. Lookups run on Dispatchers.IO
    // so the main thread is not held.
    LaunchedEffect(threadId, address, initialDisplayName) {
        if (initialDisplayName.isNotBlank()) {
            displayName = initialDisplayName
        } else if (address.isNotBlank()) {
            val name = withContext(Dispatchers.IO) { resolveContactName(context, address) }
            displayName = name
        } else if (threadId > 0) {
            val name = withContext(Dispatchers.IO) { resolveThreadName(context, address, threadId) }
            displayName = name
        }
    }

    // Initial load, restarted for each new thread id; the callback sets the messages state from
    // inside the IO context.
    LaunchedEffect(threadId) {
        withContext(Dispatchers.IO) {
            loadMessagesInto(threadId, context) { result ->
                messages = result
            }
        }
    }

    // Poll the thread for new messages every two seconds
    LaunchedEffect(threadId) {
        // The loop has no exit of its own; LaunchedEffect cancels it at one of its delays when
        // threadId changes or the screen leaves composition.
        kotlinx.coroutines.delay(2000)
        while (true) {
            // Without a positive thread id there is nothing to query, so the loop only sleeps.
            if (threadId > 0) {
                val fresh = withContext(Dispatchers.IO) {
                    queryMessages(context, threadId)
                }
                // The fresh list replaces the old one outright; if its size is unchanged, the
                // scroll effect below does not restart.
                messages = fresh
            }
            kotlinx.coroutines.delay(2000)
        }
    }

    // Keyed on size only, so a change that keeps the count the same causes no scroll; any
    // exception thrown by a scroll call is swallowed.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            // The first non-empty list jumps to the end without animation, then clears the flag so
            // later changes use the follow rule below.
            if (firstLoad) {
                try { listState.scrollToItem(messages.size - 1) } catch (_: Exception) {}
                firstLoad = false
            } else if ((messages.lastOrNull()?.type == 2) || atBottom) {
                try { listState.animateScrollToItem(messages.size - 1) } catch (_: Exception) {}
            }
        }
    }

    val density = LocalDensity.current
    // Bottom keyboard inset in pixels; it changes while the keyboard animates, so the effect below
    // can restart several times per show.
    val imeBottom = WindowInsets.ime.getBottom(density)
    val imeVisible = imeBottom > 0

    // When the keyboard opens, the same follow rule keeps the newest message visible above it; an
    // inset of 0 (keyboard hidden) does nothing.
    LaunchedEffect(imeBottom) {
        if (imeBottom > 0 && messages.isNotEmpty() && (atBottom || messages.lastOrNull()?.type == 2)) {
            try { listState.animateScrollToItem(messages.size - 1) } catch (_: Exception) {}
        }
    }

    // Fades between half and full opacity, 900 ms each way; it is used only for the placeholder
    // while the keyboard is up and the field has focus.
    val alpha by rememberInfiniteTransition(label = "pulseConv").animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseConv"
    )

    // imePadding lifts the whole column above the keyboard, and the list's weight lets it shrink
    // so the input row stays at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
            .imePadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The placeholder exists only while the list is empty, so whenever there are messages
            // their list indices equal their positions in messages, which the scroll calls rely
            // on.
            if (messages.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "No messages",
                            color = Color.Gray,
                            fontSize = 14.sp
                        )
                    }
                }
            }

            // Each row is keyed by message id, so ids must be unique within the list, since
            // Compose rejects duplicate keys; the keys keep each row's state with its message when
            // the poll replaces the list.
            items(
                count = messages.size,
                key = { index -> messages[index].id },
                itemContent = { index -> messageItemContent(messages, index, bubbleColor, maskOtp, isGroup) }
            )
        }

        // ── Input bar ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Transparent)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Rounded black pill with a grey border; the Box stacks the placeholder Text under a
            // transparent TextField so both share the same spot.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(RoundedCornerShape(50))
                    .border(2.dp, Color(0xFFB0B0B0).copy(alpha = 0.5f), RoundedCornerShape(50))
                    .background(Color.Black)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder shows only while nothing is typed; even a single space hides it.
                if (inputText.isEmpty()) {
                    Text(
                        text = "Message",
                        color = Color.White.copy(
                            alpha = if (imeVisible && inputHasFocus) alpha else 0.5f
                        ),
                        fontSize = 14.sp
                    )
                }
                // Transparent container, indicator and cursor colours leave only the text visible
                // over the pill; focus is tracked to drive the placeholder pulse.
                TextField(
                    value = inputText,
                    onValueChange = { inputText = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focusState ->
                            inputHasFocus = focusState.isFocused
                        },
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 14.sp
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = Color.Transparent,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF22C55E).copy(alpha = 0.18f),
                                Color(0xFF86EFAC).copy(alpha = 0.18f)
                            )
                        )
                    )
                    .border(
                        width = 1.5.dp,
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF22C55E),
                                Color(0xFF86EFAC)
                            )
                        ),
                        shape = RoundedCornerShape(50)
                    )
                    .clickable {
                        // The trimmed text is what gets sent; an empty or all-space entry does
                        // nothing and leaves the field as it is.
                        val text = inputText.trim()
                        if (text.isNotEmpty()) {
                            val lastMsg = messages.lastOrNull()
                            // For a positive thread id, the last message's address is used in
                            // place of the one passed in, falling back to the passed address when
                            // the thread has no messages; otherwise only the passed address is
                            // used.
                            val target = if (threadId > 0) (lastMsg?.address ?: address) else address
                            // A blank target sends nothing and keeps the typed text.
                            if (target.isNotBlank()) {
                                // sendMessage runs on the main thread from the click handler; only
                                // the refresh after it moves to IO.
                                SmsRepository.sendMessage(context, target, text)
                                inputText = ""
                                // This refresh shows the sent message without waiting for the next
                                // poll; its coroutine belongs to the screen's scope and is
                                // cancelled if the screen leaves composition.
                                scope.launch(Dispatchers.IO) {
                                    refreshAfterSend(threadId, target, context) { fresh ->
                                        messages = fresh
                                    }
                                }
                            }
                        }
                    }
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Send",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Returns the text unchanged unless masking is on and the message is not sent, so sent messages
 * are never masked.
 */
internal fun maskOtpInText(maskOtp: Boolean, isSent: Boolean, text: String): String {
    return if (maskOtp && !isSent) {
        // Matches a run of 4 to 6 digits with no digit directly before or after it, and replaces
        // it with the same number of asterisks. Example: "Code 482913 now" becomes "Code ******
        // now" and "12-3456" becomes "12-****". "1234567" stays as it is, because every 4 to 6
        // digit run inside it touches another digit.
        val regex = Regex("(?<!\\d)(\\d{4,6})(?!\\d)")
        text.replace(regex) { match ->
            "*".repeat(match.value.length)
        }
    } else {
        text
    }
}
