package com.app.yuwai

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The home feed: captured notifications grouped by sender into cards, newest sender first, with the
 * app selection sheet behind "Select Apps" and the native ad on top.
 */
@Composable
fun HomeScreen(navigate: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val navy = Color(0xFF1E3A8A)
    val notifications = StoreNotifications
    val groups = notifications.value.groupBy { it.sender }.entries.toList()
    val expandedSenders = remember { mutableStateOf(emptySet<String>()) }
    val leavingIds = remember { mutableStateOf(emptySet<Int>()) }
    val pinEntry = remember { mutableStateOf("") }
    val pinError = remember { mutableStateOf(false) }
    val readPkgs = remember { mutableStateOf(HomeScreenConfig.getReadPkgs(context)) }
    LaunchedEffect(readPkgs.value) { HomeScreenConfig.setReadPkgs(context, readPkgs.value) }
    var showAppSheet by remember { mutableStateOf(false) }

    LazyColumn(modifier = Modifier.fillMaxSize().background(Color(0xFF121318))) {
        item { HomeNativeAd() }
        item { ComposableSingletonsMainActivityKt.`lambda$-1132972342`.unwrapped(this, currentComposer, 0) }
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.End
            ) {
                OutlinedButton(
                    onClick = { showAppSheet = true },
                    shape = RoundedCornerShape(50),
                    border = BorderStroke(1.dp, navy),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                ) { Text("Select Apps", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
        item { ComposableSingletonsMainActivityKt.`lambda$150601976`.unwrapped(this, currentComposer, 0) }
        if (groups.isEmpty()) {
            item { ComposableSingletonsMainActivityKt.`lambda$-333397813`.unwrapped(this, currentComposer, 0) }
        } else {
            val cards = HomeScreenSenderCard(
                groups, context, SessionLock.isUnlocked, navy, expandedSenders, readPkgs, scope,
                leavingIds, notifications, pinEntry, pinError
            )
            // The card is called through its own invoke: the Compose plugin gives a class that
            // implements a composable function type no bridge for the lambda's invoke.
            items(
                groups.size,
                key = HomeScreenItemsKey({ (it as Map.Entry<*, *>).key!! }, groups),
                contentType = HomeScreenItemsContentType(HomeScreenItemsNullKey(), groups),
                itemContent = { index -> cards(this, index) }
            )
        }
    }

    if (showAppSheet) AppSelectionSheet(onDismiss = { showAppSheet = false })
}

/**
 * The cards' notification list. It reads [NotificationStore], so new captures show at once; the
 * cards' deletes write a shorter list, and the ids it leaves out are removed from the store.
 */
private object StoreNotifications : MutableState<List<StoredNotification>> {
    override var value: List<StoredNotification>
        get() = NotificationStore.notifications
        set(list) {
            val kept = list.mapTo(HashSet()) { it.id }
            NotificationStore.remove(NotificationStore.notifications.map { it.id }.filter { it !in kept })
        }

    override fun component1(): List<StoredNotification> = value
    override fun component2(): (List<StoredNotification>) -> Unit = { value = it }
}
