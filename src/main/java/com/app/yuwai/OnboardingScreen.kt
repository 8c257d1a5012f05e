/*
 * Shows the first-run setup screen: a heading that fades in, three tappable setup rows, and a
 * Start button pinned below them. SetupSteps holds each row's done state. It seeds the states on
 * first composition and rereads notification access and battery exemption on every resume, so
 * returning from a system page updates the ticks. Autostart cannot be read, so that row counts as
 * done once tapped. The notification-access row first goes through a tutorial sheet, shown until
 * the user continues past it, with its seen flag kept in HomeScreenConfig. Start only records
 * onboarding as done and calls onDone; no row has to be ticked first.
 */
package com.app.yuwai

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Heading text; the AnimatedVisibilityScope receiver ties it to the AnimatedVisibility block that
 * animates it in.
 */
@Composable
private fun AnimatedVisibilityScope.completeSetupContent() {
    Text(
        text = "Complete Setup",
        color = Color.White,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Subtitle under the heading, shown in the same enter animation.
 */
@Composable
private fun AnimatedVisibilityScope.completeSetupDescriptionContent() {
    Text(
        text = "Complete the required setup to use YUWAI. Enable notification access, allow autostart, and disable battery optimization.",
        color = Color.White.copy(alpha = 0.4f),
        fontSize = 13.sp,
        lineHeight = 18.sp
    )
}

/**
 * The setup screen of the first run: the three setup steps, then "Start", which records the setup
 * as done. The steps stay reachable later from Settings, so none of them blocks the start.
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // Set after the first frame, so the heading fades in.
    var headingVisible by remember { mutableStateOf(false) }
    // Runs once when the screen enters composition; flipping the flag then is what starts
    // AnimatedVisibility's enter animation.
    LaunchedEffect(Unit) { headingVisible = true }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121318))
            .navigationBarsPadding()
            .padding(horizontal = 24.dp)
    ) {
        // The steps scroll on small screens; the button stays at the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(52.dp))
            AnimatedVisibility(visible = headingVisible) {
                Column {
                    completeSetupContent()
                    Spacer(Modifier.height(8.dp))
                    completeSetupDescriptionContent()
                }
            }
            Spacer(Modifier.height(28.dp))
            SetupSteps()
            Spacer(Modifier.height(16.dp))
        }
        // setOnboardingDone runs before onDone, so the stored flag is in place when the caller
        // moves on.
        Button(
            onClick = {
                HomeScreenConfig.setOnboardingDone(context)
                onDone()
            },
            modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp).height(48.dp),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF121318))
        ) {
            ComposableSingletonsMainActivityKt.`lambda$2072702239`.unwrapped(this, currentComposer, 0)
        }
    }
}

/**
 * Notification access, autostart and battery optimisation, each with its state and a tap that
 * opens the system page. The states are read again on every resume, i.e. on return from that page.
 * Before the notification-access page the permission tutorial is shown once.
 */
@Composable
internal fun SetupSteps() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Both states are read once on first composition; the observer below keeps them current
    // afterwards.
    var notificationAccess by remember { mutableStateOf(hasNotificationAccess(context)) }
    var batteryExempt by remember { mutableStateOf(isBatteryExempt(context)) }
    // Android offers no way to read the autostart state; visiting the page counts as done.
    var autostartVisited by rememberSaveable { mutableStateOf(false) }
    // Set by the notification-access row while the tutorial has not been seen yet.
    var showTutorial by remember { mutableStateOf(false) }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Only these two are reread; autostartVisited has no state it could be read from
                // and is left as it is.
                notificationAccess = hasNotificationAccess(context)
                batteryExempt = isBatteryExempt(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect needs its block to end with a result whose dispose runs when the owner
        // changes or the screen leaves composition; here that result is built from the same owner
        // and observer that were just added.
        LifecycleObserverHandle(lifecycleOwner, observer)
    }

    val pkg = context.packageName
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SetupStepRow("Notification access", "Lets Yuwai read and filter notifications", notificationAccess) {
            // Until the tutorial has been continued past, a tap opens the sheet; after that, taps
            // open the listener settings directly.
            if (HomeScreenConfig.isFilterTutorialSeen(context)) {
                openSystemPage(context, Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            } else {
                showTutorial = true
            }
        }
        SetupStepRow("Autostart", "Lets Yuwai start again after a reboot", autostartVisited) {
            // Marked before the page opens, and it stays marked even if the page fails to open,
            // since openSystemPage hides failures.
            autostartVisited = true
            openSystemPage(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null)))
        }
        SetupStepRow("Battery optimisation", "Keeps Yuwai running in the background", batteryExempt) {
            // This intent asks the system to exempt the package; the outcome shows only through
            // isBatteryExempt on the next resume.
            openSystemPage(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$pkg")))
        }
    }

    // Dismissing hides the sheet without marking it seen, so the next tap shows it again; Continue
    // marks it seen first and then opens the settings page.
    if (showTutorial) {
        PermissionTutorialSheet(
            title = "Notification access",
            onDismiss = { showTutorial = false },
            onContinue = {
                showTutorial = false
                HomeScreenConfig.setFilterTutorialSeen(context)
                openSystemPage(context, Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            }
        )
    }
}

@Composable
private fun SetupStepRow(title: String, description: String, done: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF1E2028))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(description, color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp)
        }
        Spacer(Modifier.width(8.dp))
        // A done row gets a green check with a spoken "Done" label; an open row shows an arrow
        // with no description, leaving the title to be read out.
        Icon(
            imageVector = if (done) Icons.Default.CheckCircle else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = if (done) "Done" else null,
            tint = if (done) Color(0xFF34D399) else Color.White.copy(alpha = 0.5f),
            modifier = Modifier.size(22.dp)
        )
    }
}

/**
 * True when this package is among the packages enabled as notification listeners.
 */
private fun hasNotificationAccess(context: Context): Boolean =
    context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)

/**
 * A missing PowerManager counts as not exempt.
 */
private fun isBatteryExempt(context: Context): Boolean =
    context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

/** Some devices lack one of these pages; the tap then does nothing. */
private fun openSystemPage(context: Context, intent: Intent) {
    // Any exception from starting the activity, such as no activity handling the intent, is
    // dropped.
    try {
        context.startActivity(intent)
    } catch (_: Exception) {
    }
}
