package com.app.yuwai

import androidx.compose.runtime.MutableState

// One-line accessors of the main screen's states, used by the conversation helpers
// (refreshConversations, resolveConversationName, updateGearVisibility, loadConversationsOnMain).

internal fun setConversations(
    state: MutableState<List<SmsRepository.SmsConversation>>,
    value: List<SmsRepository.SmsConversation>
) { state.value = value }

/**
 * Each setter only writes the state's value, so every composable that read that state recomposes;
 * none holds other logic.
 */
internal fun setConversationsLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setHasLoadedOnce(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setConversationName(state: MutableState<String>, value: String) { state.value = value }

internal fun setShowGear(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reads return the value at the moment of the call; a caller that needs later changes must read
 * again.
 */
internal fun readScreen(state: MutableState<String>): String = state.value

internal fun readMessageDisplayName(state: MutableState<String>): String = state.value

internal fun readMessageAddress(state: MutableState<String>): String = state.value

internal fun readMessageThreadId(state: MutableState<Long>): Long = state.value
