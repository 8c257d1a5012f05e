package com.app.yuwai

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

private val navy = Color(0xFF1E3A8A)

/**
 * Settings section for the DM lock: set the 4-digit DM PIN (which turns the lock on), turn the lock
 * off with the current PIN (or back on), the per-app switches, shortcut control, custom overlays and
 * the DM background editor. Every change refreshes OverlayNotificationService, whose notification
 * follows these settings.
 */
@Composable
fun DmLockSettings(navigate: (String) -> Unit) {
    val context = LocalContext.current
    var hasPin by remember { mutableStateOf(HomeScreenConfig.hasInstagramPin(context)) }
    var lockOn by remember { mutableStateOf(HomeScreenConfig.isInstagramLockEnabled(context)) }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var insta by remember { mutableStateOf(HomeScreenConfig.isInstagramDmLockEnabled(context)) }
    var whatsApp by remember { mutableStateOf(HomeScreenConfig.isWhatsAppDmLockEnabled(context)) }
    var messenger by remember { mutableStateOf(HomeScreenConfig.isMessengerDmLockEnabled(context)) }
    var shortcut by remember { mutableStateOf(HomeScreenConfig.isShortcutControlEnabled(context)) }
    var overlays by remember { mutableStateOf(HomeScreenConfig.isCustomOverlayEnabled(context)) }
    val refresh = { OverlayNotificationService.update(context) }
    var serviceOn by remember { mutableStateOf(InstagramLockAccessibilityService.isConnected) }
    var showDisclosure by remember { mutableStateOf(false) }
    // On return from the accessibility settings or the shortcut prompt, show what is in force now.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                serviceOn = InstagramLockAccessibilityService.isConnected
                shortcut = HomeScreenConfig.isShortcutControlEnabled(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverHandle(lifecycleOwner, observer)
    }

    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("DM Lock", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            when {
                !hasPin -> "Set a PIN to lock the chats of Instagram, WhatsApp and Messenger."
                lockOn -> "DM lock is on"
                else -> "DM lock is off"
            },
            color = Color(0xFF9CA3AF), fontSize = 13.sp,
        )
        if (!serviceOn) {
            Text("The DM lock needs Yuwai's accessibility service, which is not turned on.", color = Color(0xFFEF4444), fontSize = 13.sp)
            OutlinedButton(onClick = { showDisclosure = true }, shape = RoundedCornerShape(50)) {
                Text("Turn on accessibility service", color = Color.White)
            }
        }
        OutlinedTextField(
            value = pin,
            onValueChange = { v -> pin = v.filter { it.isDigit() }.take(4); error = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (hasPin) "Current DM PIN" else "New 4-digit DM PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = Color.White,
                focusedBorderColor = navy, unfocusedBorderColor = Color(0xFF1E2D50),
            ),
        )
        error?.let { Text(it, color = Color(0xFFEF4444), fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val colors = ButtonDefaults.buttonColors(containerColor = navy, contentColor = Color.White)
            if (!hasPin) {
                Button(onClick = {
                    if (pin.length != 4) {
                        error = "Enter 4 digits"
                    } else {
                        HomeScreenConfig.setInstagramPin(context, pin)
                        InstagramOverlayManager.resetSession()
                        refresh()
                        hasPin = true
                        lockOn = true
                        pin = ""
                    }
                }, shape = RoundedCornerShape(50), colors = colors) { Text("Set PIN") }
            } else {
                // Turning the lock off asks for the current PIN (with its lockout), like the overlay.
                Button(onClick = {
                    if (HomeScreenConfig.verifyInstagramPin(context, pin)) {
                        HomeScreenConfig.disableInstagramLock(context)
                        refresh()
                        hasPin = false
                        lockOn = false
                        pin = ""
                    } else {
                        error = "Wrong PIN"
                    }
                }, shape = RoundedCornerShape(50), colors = colors) { Text("Turn off DM lock") }
                if (!lockOn) {
                    OutlinedButton(onClick = {
                        HomeScreenConfig.setInstagramLockEnabled(context, true)
                        InstagramOverlayManager.resetSession()
                        lockOn = true
                    }, shape = RoundedCornerShape(50)) { Text("Turn on", color = Color.White) }
                }
            }
        }
        SettingSwitch("Instagram DMs", insta) { insta = it; HomeScreenConfig.setInstagramDmLockEnabled(context, it); refresh() }
        SettingSwitch("WhatsApp chats", whatsApp) { whatsApp = it; HomeScreenConfig.setWhatsAppDmLockEnabled(context, it); refresh() }
        SettingSwitch("Messenger chats", messenger) { messenger = it; HomeScreenConfig.setMessengerDmLockEnabled(context, it); refresh() }
        // The change waits for OverlayLockShortcutActivity's biometric / device-credential prompt,
        // which stores it and refreshes the service; the switch shows it on resume.
        SettingSwitch("Shortcut control", shortcut, "Turn the DM lock on or off from the status notification") {
            context.startActivity(
                Intent(context, OverlayLockShortcutActivity::class.java).putExtra(
                    OverlayLockShortcutActivity.EXTRA_ACTION,
                    if (it) OverlayLockShortcutActivity.ACTION_ENABLE_SHORTCUT else OverlayLockShortcutActivity.ACTION_DISABLE_SHORTCUT
                )
            )
        }
        SettingSwitch("Custom notification overlays", overlays, "Show notifications as cards over the background chosen in privacy settings") {
            overlays = it
            HomeScreenConfig.setCustomOverlayEnabled(context, it)
            OverlayNotificationService.syncState(context)
            if (!it) OverlayNotificationManager.cleanup()
            if (it && !Settings.canDrawOverlays(context)) {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().clickable { navigate("insta_editor") }.padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("DM lock background", color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text("›", color = Color(0xFF9CA3AF), fontSize = 20.sp)
        }
    }

    // The separate disclosure that the legal terms promise before the service is enabled.
    if (showDisclosure) {
        AlertDialog(
            onDismissRequest = { showDisclosure = false },
            title = { Text("Accessibility service") },
            text = {
                Text(
                    "Yuwai uses an accessibility service only to detect when Instagram, WhatsApp or Messenger " +
                        "shows its Direct Messages, and then covers them with the PIN screen. It does not read, " +
                        "store or send your messages. You can turn it off at any time in Android's accessibility settings."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showDisclosure = false
                    context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                }) { Text("I agree") }
            },
            dismissButton = { TextButton(onClick = { showDisclosure = false }) { Text("Not now") } },
        )
    }
}

/** A labelled switch with an optional grey line under the title; also the SMS settings' switches. */
@Composable
internal fun SettingSwitch(
    title: String,
    checked: Boolean,
    subtitle: String? = null,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp)
            subtitle?.let { Text(it, color = Color(0xFF9CA3AF), fontSize = 12.sp) }
        }
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = navy, checkedThumbColor = Color.White),
        )
    }
}
