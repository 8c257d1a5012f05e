/*
 * Draws one sender's group in a lazy list as a rounded card that can be clicked. Each entry pairs
 * a sender key string with that sender's stored notifications. The constructor receives shared
 * MutableState holders for expanded senders, read packages, leaving ids, the notification list and
 * PIN input. It passes them on to SenderCardContent, so a change made inside one card reaches
 * every other composable that reads the same holder. Clicks go to ExpandSenderAction, which is
 * given the expandedSenders holder.
 */
package com.app.yuwai

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class HomeScreenSenderCard(
  private val items: List<Map.Entry<String, List<StoredNotification>>>,
  private val context: Context,
  private val sessionUnlocked: Boolean,
  private val navy: Color,
  private val expandedSenders: MutableState<Set<String>>,
  private val readPkgs: MutableState<Set<String>>,
  private val scope: CoroutineScope,
  private val leavingIds: MutableState<Set<Int>>,
  private val notifications: MutableState<List<StoredNotification>>,
  private val pinEntry: MutableState<String>,
  private val pinError: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope, index: Int) {
    // An index outside items throws.
    val entry = items[index]

    val key = entry.key
    val value = entry.value
    val isExpanded = key in expandedSenders.value
    // The card counts as locked only when the lock setting is on and this session is not yet
    // unlocked. While locked a click can only expand the card, where its PIN prompt shows.
    val locked = HomeScreenConfig.isLockEnabled(context) && !sessionUnlocked

    // Tapping the card toggles whether this sender's notifications are shown
    val onClick: () -> Unit = remember(locked, isExpanded, key) {
      // The remember keys are locked, isExpanded and key, so a new action is built whenever one of
      // them changes. Without them, the remembered action would keep the values from the first
      // composition.
      ExpandSenderAction(locked, isExpanded, key, expandedSenders)
    }

    // Expanded cards get a thicker navy border and a darker fill, while collapsed cards get a 1 dp
    // dark blue border. The clip uses the same 22 dp shape as the card and comes before clickable,
    // so the click ripple stays inside the rounded corners.
    Card(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 6.dp)
        .clip(RoundedCornerShape(22.dp))
        .clickable(onClick = onClick),
      shape = RoundedCornerShape(22.dp),
      border = BorderStroke(if (isExpanded) 1.5.dp else 1.dp, if (isExpanded) navy else Color(0xFF1E2D50)),
      colors = CardDefaults.cardColors(containerColor = Color(if (isExpanded) 0xFF0F0F20 else 0xFF121318))
    ) {
      SenderCardContent(
        value, readPkgs, locked, isExpanded, navy, context, scope, key,
        leavingIds, notifications, pinEntry, pinError, expandedSenders
      )
    }
  }
}
