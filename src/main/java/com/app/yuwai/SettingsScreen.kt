/*
 * Builds the settings tab as one scrolling column whose parts each keep their own Compose state,
 * seeded from HomeScreenConfig when first composed and written back to it on every change.
 * SettingsScreen holds the signed-in flag and email, and picks the account or sign-in section from
 * them; signing in, signing out and account deletion all flow back through callbacks that reset
 * those two values. NotificationSwitches and the SMS settings screen pair each switch with a
 * HomeScreenConfig getter and setter. SectionTitle, EntryRow and SettingSwitch are the shared row
 * styles used by this file's sections.
 */
package com.app.yuwai

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val navy = Color(0xFF1E3A8A)
private val cardBg = Color(0xFF1E2028)
private val dangerRed = Color(0xFFF87171)

/**
 * The settings tab: account (sign in or out, delete), subscription, the other settings pages, the
 * setup steps, the message and DM lock sections, and the on/off settings no other page shows.
 */
@Composable
fun SettingsScreen(navigate: (String) -> Unit) {
    val context = LocalContext.current
    // Both values are read from HomeScreenConfig only at first composition; after that they change
    // only through the sign-in and sign-out callbacks below.
    var loggedIn by remember { mutableStateOf(HomeScreenConfig.isLoggedIn(context)) }
    var email by remember { mutableStateOf(HomeScreenConfig.getUserEmail(context)) }
    val scope = rememberCoroutineScope()
    // Shared by the Sign out button and the account deletion routine, so either path leaves the
    // tab showing the signed-out section with an empty email.
    val onSignedOut = {
        signOutEverywhere(context)
        loggedIn = false
        email = ""
    }

    // The padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
    // with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121318))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SectionTitle("Account")
        if (loggedIn) {
            AccountSection(email, onSignOut = onSignedOut)
        } else {
            // The email is read back from HomeScreenConfig after sign-in succeeds. The coroutine
            // runs in this composable's scope, so it is cancelled if the tab leaves composition
            // before the check finishes.
            SignInSection(onSignedIn = {
                loggedIn = true
                email = HomeScreenConfig.getUserEmail(context)
                // The same server check as at the main screens' start, for the user now signed in.
                scope.launch { PurchaseManager.checkEntitlementFromServer() }
            })
        }

        SectionTitle("Subscription")
        // Premium users get a button that opens subscription management; everyone else gets a
        // button that goes to the "plans" route.
        if (PremiumManager.isPremium) {
            Text("Yuwai Plus is active", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            Button(
                onClick = { PurchaseManager.openSubscriptionManagement(context) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = navy)
            ) {
                ComposableSingletonsMainActivityKt.`lambda$1994274972`.unwrapped(this, currentComposer, 0)
            }
        } else {
            OutlinedButton(onClick = { navigate("plans") }, modifier = Modifier.fillMaxWidth()) {
                ComposableSingletonsMainActivityKt.`lambda$-1286966962`.unwrapped(this, currentComposer, 0)
            }
        }

        SectionTitle("Settings")
        // The route strings passed to navigate must match the routes registered in the navigation
        // graph.
        EntryRow("Privacy settings") { navigate("privacy_settings") }
        EntryRow("SMS settings") { navigate("sms_settings") }

        SectionTitle("Permissions")
        SetupSteps()

        MessageLockSettings()
        // Only the DM lock section receives navigate, so only it can open another screen.
        DmLockSettings(navigate)

        SectionTitle("Notifications")
        NotificationSwitches(context)
    }
}

/** The signed-in email, sign out, and Delete Account with its confirmation dialog. */
@Composable
private fun AccountSection(email: String, onSignOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects rather than delegated properties, so the deletion
    // coroutine can receive them and change them directly.
    val showDeleteDialog = remember { mutableStateOf(false) }
    val deletingAccount = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf<String?>(null) }

    // A blank stored email falls back to "Signed in", so the row is never empty.
    Text(email.ifBlank { "Signed in" }, color = Color.White, fontSize = 15.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = onSignOut) { Text("Sign out", color = Color.White) }
        // Any error from an earlier failed attempt is cleared before the dialog reopens.
        TextButton(onClick = {
            deleteError.value = null
            showDeleteDialog.value = true
        }) { Text("Delete Account", color = dangerRed) }
    }

    if (showDeleteDialog.value) {
        AlertDialog(
            // No dismissal while the deletion runs; its outcome decides whether the dialog closes.
            onDismissRequest = { if (!deletingAccount.value) showDeleteDialog.value = false },
            title = { ComposableSingletonsMainActivityKt.`lambda$-312473003`(currentComposer, 0) },
            text = {
                Column {
                    Text(
                        "Your account and its data are deleted permanently. This cannot be undone.",
                        color = Color.White.copy(alpha = 0.7f)
                    )
                    // The error line appears under the warning only while deleteError is non-null;
                    // it is cleared when a new attempt starts.
                    deleteError.value?.let {
                        Spacer(Modifier.height(10.dp))
                        Text(it, color = dangerRed, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !deletingAccount.value,
                    onClick = {
                        deletingAccount.value = true
                        deleteError.value = null
                        scope.launch {
                            // The routine receives onSignOut and all three dialog states, the same
                            // values this section reads for the spinner, the error line and the
                            // dialog's visibility.
                            deleteAccountFromSettings(context, onSignOut, deletingAccount, showDeleteDialog, deleteError)
                        }
                    }
                ) {
                    // While the deletion runs, a spinner replaces the label; both buttons are also
                    // disabled then, so a second tap cannot start another deletion.
                    if (deletingAccount.value) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = dangerRed, strokeWidth = 2.dp)
                    } else {
                        Text("Delete", color = dangerRed, fontWeight = FontWeight.Bold)
                    }
                }
            },
            dismissButton = {
                TextButton(enabled = !deletingAccount.value, onClick = { showDeleteDialog.value = false }) {
                    ComposableSingletonsMainActivityKt.`lambda$1673174800`.unwrapped(this, currentComposer, 0)
                }
            },
            containerColor = Color(0xFF1E1F26)
        )
    }
}

/** Signed out: the same Google sign-in as the first run. */
@Composable
private fun SignInSection(onSignedIn: () -> Unit) {
    var error by remember { mutableStateOf<String?>(null) }
    // A null message means the sign-in succeeded; storing it in error also clears any earlier
    // failure text.
    val signIn = rememberGoogleSignIn { message ->
        error = message
        if (message == null) onSignedIn()
    }
    Text("Not signed in", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
    // The error is cleared before the sign-in flow starts, so a stale message does not stay on
    // screen during a new attempt.
    Button(
        onClick = {
            error = null
            signIn()
        },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF121318))
    ) {
        ComposableSingletonsMainActivityKt.`lambda$-1977347262`.unwrapped(this, currentComposer, 0)
    }
    error?.let { Text(it, color = dangerRed, fontSize = 13.sp) }
}

/**
 * The notification settings that the capture service reads for each notification. Show-original
 * matters only while privacy mode is on and apps other than the social ones are captured, so it is
 * enabled only then.
 */
@Composable
private fun NotificationSwitches(context: Context) {
    // All five values are read from HomeScreenConfig once; each switch then updates its local
    // value and persists the same value in one step.
    var clickToOpen by remember { mutableStateOf(HomeScreenConfig.isClickToOpenAppsEnabled(context)) }
    var privacyMode by remember { mutableStateOf(HomeScreenConfig.isPrivacyModeEnabled(context)) }
    var socialOnly by remember { mutableStateOf(HomeScreenConfig.isSocialOnlyEnabled(context)) }
    var showOriginal by remember { mutableStateOf(HomeScreenConfig.isShowOriginalNonSocial(context)) }
    var protect by remember { mutableStateOf(HomeScreenConfig.isProtectNotificationEnabled(context)) }

    SettingSwitch("Privacy mode", "Replace notifications with filtered copies", privacyMode) {
        privacyMode = it
        HomeScreenConfig.setPrivacyModeEnabled(context, it)
    }
    SettingSwitch("Social apps only", "Capture only messaging and social apps", socialOnly) {
        socialOnly = it
        HomeScreenConfig.setSocialOnlyEnabled(context, it)
    }
    // For example, with privacy mode on and social-only off the switch is usable. Turning
    // social-only on greys it out but leaves the stored show-original value unchanged.
    SettingSwitch(
        "Show original for other apps", "Leave notifications of non-social apps as they are",
        showOriginal, enabled = privacyMode && !socialOnly
    ) {
        showOriginal = it
        HomeScreenConfig.setShowOriginalNonSocial(context, it)
    }
    SettingSwitch("Protect notifications", "Keep Yuwai's notifications off the lock screen", protect) {
        protect = it
        HomeScreenConfig.setProtectNotificationEnabled(context, it)
    }
    SettingSwitch("Click to open apps", "Tapping a captured message opens its app", clickToOpen) {
        clickToOpen = it
        HomeScreenConfig.setClickToOpenApps(context, it)
    }
}

/**
 * The 10 dp top padding adds to the column's 10 dp spacing, separating a section from the one
 * above it.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        color = Color.White.copy(alpha = 0.5f),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 10.dp)
    )
}

/**
 * The row is clipped before it is given a background and made clickable, so the fill and the
 * ripple follow the rounded corners. The padding comes after clickable, so the padded area also
 * responds to taps.
 */
@Composable
private fun EntryRow(title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // The arrow is decorative, so it has no content description; the weighted title pushes it
        // to the row's end.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White.copy(alpha = 0.5f))
    }
}

/**
 * The switch is controlled by the caller: it shows checked and only reports taps through onChange,
 * so it moves only when the caller updates its own state. The row itself is not clickable. A
 * disabled row dims its title to 0.4 alpha, and an empty description is left out.
 */
@Composable
private fun SettingSwitch(
    title: String,
    description: String,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cardBg)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White.copy(alpha = if (enabled) 1f else 0.4f), fontSize = 15.sp)
            if (description.isNotEmpty()) Text(description, color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp)
        }
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = navy)
        )
    }
}
