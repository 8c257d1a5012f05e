/*
 * Shows the SMS settings: two protection switches and a radio list of SIMs, each written to
 * HomeScreenConfig the moment it changes. The SIM list comes from simSlots. When READ_PHONE_STATE
 * is missing, a one-time request runs on entry, and a grant rebuilds the list. The slot saved here
 * is what SmsRepository reads when choosing the SmsManager for a send.
 */
package com.app.yuwai

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * SMS settings: OTP protection and on-screen protection (codes are masked only while both are on),
 * and the SIM that sends messages.
 */
@Composable
fun SmsSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val navy = Color(0xFF1E3A8A)
    var otp by remember { mutableStateOf(HomeScreenConfig.isOtpProtectionEnabled(context)) }
    var onScreen by remember { mutableStateOf(HomeScreenConfig.isOnScreenProtectionEnabled(context)) }
    // Built once at first composition. Before the permission is granted this is the single
    // "Default SIM" entry for slot -1.
    var slots by remember { mutableStateOf(simSlots(context)) }
    // The saved slot may match no row; for example, a saved slot 1 on a phone with only slot 0
    // active leaves every radio button unselected.
    var selectedSlot by remember { mutableIntStateOf(HomeScreenConfig.getSelectedSimSlot(context)) }

    // A grant rebuilds the list, so the real SIMs replace the "Default SIM" entry. A denial keeps
    // that entry.
    val phoneStateLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) slots = simSlots(context)
    }
    // Keyed on Unit, so the request runs once each time the screen enters composition, and only
    // while the permission is missing.
    LaunchedEffect(Unit) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            phoneStateLauncher.launch(Manifest.permission.READ_PHONE_STATE)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF121318)).verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        SubScreenHeader("SMS settings", onBack)
        SettingSwitch("OTP protection", otp, "Hide one-time codes in messages") {
            otp = it
            HomeScreenConfig.setOtpProtectionEnabled(context, it)
        }
        // Disabled while OTP protection is off; turning OTP off greys this switch but leaves its
        // stored value unchanged.
        SettingSwitch("On-screen protection", onScreen, "Mask codes in the inbox and conversations (needs OTP protection)", enabled = otp) {
            onScreen = it
            HomeScreenConfig.setOnScreenProtectionEnabled(context, it)
        }
        Spacer(Modifier.height(16.dp))
        Text("SIM for sending", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Each row is the tap target, and the radio button has no handler of its own. A tap saves
        // the slot at once, and the next send uses it; SmsRepository falls back to the default SIM
        // when that slot has no active subscription.
        slots.forEach { (slot, label) ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable {
                    selectedSlot = slot
                    HomeScreenConfig.setSelectedSimSlot(context, slot)
                }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = selectedSlot == slot,
                    onClick = null,
                    colors = RadioButtonDefaults.colors(selectedColor = Color.White, unselectedColor = Color.Gray)
                )
                Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

/**
 * The device's SIM slots (slot index to label); without READ_PHONE_STATE, or with no active SIM,
 * one "Default SIM" entry stands for slot -1, the system's choice.
 */
private fun simSlots(context: Context): List<Pair<Int, String>> {
    // The active-subscription list is read only when READ_PHONE_STATE is granted. orEmpty turns a
    // missing service or a null list into an empty list.
    val subs = if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
        context.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList.orEmpty()
    } else emptyList()
    // Labels count from 1, so slot 0 with display name "Work" becomes "SIM 1 · Work". An empty
    // list becomes the single slot -1 entry.
    return subs.map { it.simSlotIndex to "SIM ${it.simSlotIndex + 1} · ${it.displayName}" }
        .ifEmpty { listOf(-1 to "Default SIM") }
}
