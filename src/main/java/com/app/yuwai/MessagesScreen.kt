package com.app.yuwai

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Only the ones not yet granted are requested, so a device with all of them granted shows no
 * dialog.
 */
private val SMS_PERMISSIONS = arrayOf(
    Manifest.permission.READ_SMS,
    Manifest.permission.READ_CONTACTS,
    Manifest.permission.SEND_SMS
)

/**
 * The SMS inbox: one row per conversation from the local store, newest first. It syncs from the
 * system provider on open and on every resume; a tap opens the thread, two taps on the avatar
 * delete it.
 */
@Composable
fun MessagesScreen(
    screen: MutableState<String>,
    messageThreadId: MutableState<Long>,
    messageAddress: MutableState<String>,
    messageDisplayName: MutableState<String>,
    conversations: MutableState<List<SmsRepository.SmsConversation>>,
    isConversationsLoading: MutableState<Boolean>,
    hasLoadedOnce: MutableState<Boolean>
) {
    // The cast throws if this screen is not hosted in an Activity; the permission checks and syncs
    // use it as their context.
    val activity = LocalContext.current as Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val navy = Color(0xFF1E3A8A)
    // Sync reads then inserts, so two syncs at once could import a message twice.
    val syncLock = remember { Mutex() }
    val pendingDeleteThreadId = remember { mutableStateOf<Long?>(null) }
    val deletingThreadId = remember { mutableStateOf<Long?>(null) }
    // Read on each visit, so a change in the SMS settings shows when the list is opened again.
    val maskOtp = remember {
        HomeScreenConfig.isOtpProtectionEnabled(activity) && HomeScreenConfig.isOnScreenProtectionEnabled(activity)
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        // Newly readable messages (or contact names) are imported at once.
        if (result.values.any { it }) scope.launch {
            // Runs only if at least one permission was granted. The lock keeps it from overlapping
            // the resume sync.
            syncLock.withLock {
                syncFromSystemForInsert(activity)
                conversations.value = getConversationsForRefresh(activity)
            }
        }
    }

    LaunchedEffect(Unit) {
        val missing = SMS_PERMISSIONS.filter {
            activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        // Loading goes on without waiting for the dialog. What is readable now is loaded, and a
        // later grant runs its own sync.
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
        if (!hasLoadedOnce.value) {
            // Until the first sync ends, the stored list shows beside the loading indicator.
            isConversationsLoading.value = true
            // Under the sync lock too: the first open of the store creates its tables, and two
            // helpers doing that at once fail ("table already exists").
            val stored = syncLock.withLock { loadConversations(activity) }
            // Checked again after the load, so a sync that finished meanwhile is not overwritten
            // by the older stored list.
            if (!hasLoadedOnce.value) conversations.value = stored
        }
    }

    // Adding the observer to a resumed owner delivers ON_RESUME at once, so this is also the
    // refresh on open.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch(Dispatchers.IO) {
                syncLock.withLock {
                    refreshConversations(activity, conversations, isConversationsLoading, hasLoadedOnce)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverHandle(lifecycleOwner, observer)
    }

    // The second avatar tap sets deletingThreadId: the row animates out, then the thread and its
    // tombstones are written, and a sync shows it stays gone.
    LaunchedEffect(deletingThreadId.value) {
        val threadId = deletingThreadId.value ?: return@LaunchedEffect
        // Read before the delay, while the row is still in the list. It is empty if the thread is
        // no longer there.
        val address = conversations.value.firstOrNull { it.threadId == threadId }?.address ?: ""
        // Lets the row's exit animation play before the list is replaced.
        delay(300)
        syncLock.withLock {
            withContext(Dispatchers.IO) { SmsLocalStore.deleteThread(activity, threadId, address) }
            syncFromSystemForUpdate(activity)
            conversations.value = getConversationsForUpdate(activity)
        }
        // Both are cleared only after the store write and the resync, so the row stays hidden
        // until the new list no longer has it.
        pendingDeleteThreadId.value = null
        deletingThreadId.value = null
    }

    // Opening a thread cancels a half-done delete, so the first avatar tap is forgotten.
    val onOpenConversation: (Long, String, String) -> Unit = { threadId, address, name ->
        pendingDeleteThreadId.value = null
        messageThreadId.value = threadId
        messageAddress.value = address
        messageDisplayName.value = name
        screen.value = "conversation"
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF121318))) {
        val list = conversations.value
        if (list.isEmpty()) {
            // The spinner shows only before the first sync ends. After that, an empty list shows
            // the empty text.
            if (isConversationsLoading.value && !hasLoadedOnce.value) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
            } else {
                Text(
                    text = "No conversations yet",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.Gray,
                    fontSize = 14.sp
                )
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 96.dp)
        ) {
            // Keyed by thread id, so the exit animation stays on the deleted row while the others
            // move.
            items(list, key = { it.threadId }) { conv ->
                AnimatedVisibility(
                    visible = deletingThreadId.value != conv.threadId,
                    exit = shrinkVertically() + fadeOut()
                ) {
                    // OTPs are never revealed in the list; maskOtp only decides whether they are
                    // hidden.
                    ConversationRowContent(
                        onOpenConversation, conv, deletingThreadId, navy, pendingDeleteThreadId,
                        shouldMaskOtp = maskOtp, isOtpRevealed = false
                    )(this)
                }
            }
        }
        FloatingActionButton(
            onClick = { screen.value = "new_message" },
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = navy
        ) {
            ComposableSingletonsMainActivityKt.`lambda$1665034490`(currentComposer, 0)
        }
    }
}
