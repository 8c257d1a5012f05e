package com.app.yuwai

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val darkBg = Color(0xFF121318)
private val barBg = Color(0xFF1A1B22)
private val navy = Color(0xFF1E3A8A)

/** The bottom-bar tabs; every other screen is a sub-screen of one of them. */
private val tabs = listOf("home", "messages", "settings")

/** Sub-screens that draw their own header with a back button; the main top bar is hidden there. */
private val ownHeaderScreens = setOf("new_message", "privacy_settings", "sms_settings", "plans", "insta_editor")

/**
 * The launcher activity. The first run goes legal terms → sign-in → setup → main screens; later
 * starts skip the steps already done.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(background = darkBg, surface = darkBg, primary = navy)) {
                YuwaiStart(this@MainActivity)
            }
        }
    }
}

/**
 * Picks the first-run step still open: legal not accepted → legal; setup not done → sign-in
 * (unless signed in, or skipped in this run), then setup; else the main screens.
 */
@Composable
private fun YuwaiStart(activity: MainActivity) {
    var legalAccepted by remember { mutableStateOf(HomeScreenConfig.isLegalAccepted(activity)) }
    var onboardingDone by remember { mutableStateOf(HomeScreenConfig.isOnboardingDone(activity)) }
    var authPassed by rememberSaveable { mutableStateOf(HomeScreenConfig.isLoggedIn(activity)) }
    when {
        !legalAccepted -> LegalOnboardingScreen(onFinished = { legalAccepted = HomeScreenConfig.isLegalAccepted(activity) })
        !onboardingDone && !authPassed -> AuthScreen(onDone = { authPassed = true })
        !onboardingDone -> OnboardingScreen(onDone = { onboardingDone = true })
        else -> MainScreens(activity)
    }
}

/** The main screens: top bar, the screen named by `screen`, the bottom bar, and their sheets. */
@Composable
private fun MainScreens(activity: MainActivity) {
    val screen = rememberSaveable { mutableStateOf("home") }
    val messageThreadId = rememberSaveable { mutableStateOf(0L) }
    val messageAddress = rememberSaveable { mutableStateOf("") }
    val messageDisplayName = rememberSaveable { mutableStateOf("") }
    val conversationName = remember { mutableStateOf("") }
    val conversations = remember { mutableStateOf<List<SmsRepository.SmsConversation>>(emptyList()) }
    val isConversationsLoading = remember { mutableStateOf(false) }
    val hasLoadedOnce = remember { mutableStateOf(false) }
    val showGear = remember { mutableStateOf(false) }
    val isOnline = remember { mutableStateOf(isNetworkAvailable(activity)) }
    // The screen "plans" was opened from, so back returns there.
    var plansReturn by rememberSaveable { mutableStateOf("home") }
    // The same for "sms_settings", opened from the Messages gear or the Settings tab.
    var smsSettingsReturn by rememberSaveable { mutableStateOf("messages") }
    val navigate: (String) -> Unit = { target ->
        if (target == "plans" && screen.value != "plans") plansReturn = screen.value
        if (target == "sms_settings" && screen.value != "sms_settings") smsSettingsReturn = screen.value
        screen.value = target
    }
    val current = screen.value
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Android 13+ shows the filtered copies and the DM lock's status notification only with this.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33 &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        ConsentManager.ensureConsent(activity)
        if (HomeScreenConfig.isLoggedIn(activity)) PurchaseManager.checkEntitlementFromServer()
    }

    // On every resume: the network state, and the stored conversation list (the SMS tab syncs it
    // with the system itself).
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isOnline.value = isNetworkAvailable(activity)
                if (hasLoadedOnce.value) scope.launch(Dispatchers.IO) { loadConversationsOnMain(activity, conversations) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverHandle(lifecycleOwner, observer)
    }

    // Network changes while the app is open.
    DisposableEffect(Unit) {
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                isOnline.value = isNetworkAvailable(activity)
            }

            override fun onLost(network: Network) {
                isOnline.value = isNetworkAvailable(activity)
            }
        }
        cm.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
        onDispose { cm.unregisterNetworkCallback(callback) }
    }

    LaunchedEffect(current) { updateGearVisibility(current == "messages", showGear) }
    LaunchedEffect(current, messageThreadId.value, messageAddress.value, messageDisplayName.value) {
        resolveConversationName(screen, messageDisplayName, conversationName, messageAddress, activity, messageThreadId)
    }

    BackHandler(enabled = current != "home") {
        screen.value = when (current) {
            "conversation", "new_message" -> "messages"
            "sms_settings" -> smsSettingsReturn
            "privacy_settings", "insta_editor" -> "settings"
            "plans" -> plansReturn
            else -> "home"
        }
    }

    Column(Modifier.fillMaxSize().background(darkBg)) {
        if (current !in ownHeaderScreens) {
            TopBar(current, titleFor(current, conversationName.value), showGear.value, navigate,
                onBack = { activity.onBackPressedDispatcher.onBackPressed() })
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (isOnline.value) {
                when (current) {
                    "home" -> HomeScreen(navigate)
                    "messages" -> MessagesScreen(
                        screen, messageThreadId, messageAddress, messageDisplayName,
                        conversations, isConversationsLoading, hasLoadedOnce
                    )
                    "settings" -> SettingsScreen(navigate)
                    "conversation" -> key(messageThreadId.value, messageAddress.value) {
                        ConversationScreen(
                            activity, messageThreadId.value, messageAddress.value,
                            onAction = { screen.value = "messages" },
                            initialDisplayName = messageDisplayName.value
                        )
                    }
                    "new_message" -> NewMessageScreen(
                        onPick = { address, name ->
                            // The contact's existing thread, if any; a new number's thread is empty.
                            messageThreadId.value = SmsRepository.threadIdFor(address)
                            messageAddress.value = address
                            messageDisplayName.value = name
                            screen.value = "conversation"
                        },
                        onBack = { screen.value = "messages" }
                    )
                    "privacy_settings" -> PrivacySettingsScreen(navigate)
                    "sms_settings" -> SmsSettingsScreen(onBack = { screen.value = smsSettingsReturn })
                    "plans" -> PlansScreen(onBack = { screen.value = plansReturn })
                    "insta_editor" -> InstaBgEditorScreen(onBack = { screen.value = "settings" })
                }
            }
            // Called by its full name: the Column's own AnimatedVisibility does not apply inside this Box.
            androidx.compose.animation.AnimatedVisibility(visible = !isOnline.value, enter = fadeIn(), exit = fadeOut()) {
                ComposableSingletonsMainActivityKt.`lambda$1057275656`.unwrapped(this, currentComposer, 0)
            }
        }
        if (current in tabs) BottomBar(current, navigate)
    }

    PurchaseManager.paymentResult?.let { result ->
        PaymentResultSheet(result, onDismiss = { PurchaseManager.paymentResult = null })
    }
}

/** The top bar title of each screen; the home title carries the Beta badge. */
private fun titleFor(screen: String, conversationName: String): TitleInfo = when (screen) {
    "home" -> TitleInfo("YUWAI", showBeta = true)
    "messages" -> TitleInfo("Messages")
    "settings" -> TitleInfo("Settings")
    "conversation" -> TitleInfo(conversationName)
    else -> TitleInfo("")
}

/**
 * Back arrow on sub-screens, the animated title, the Upgrade badge while not premium, and the SMS
 * settings gear that updateGearVisibility shows on the messages tab.
 */
@Composable
private fun TopBar(
    screen: String,
    info: TitleInfo,
    showGear: Boolean,
    navigate: (String) -> Unit,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (screen in tabs) {
            Spacer(Modifier.width(12.dp))
        } else {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
        }
        AnimatedContent(
            targetState = info,
            modifier = Modifier.weight(1f),
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "title"
        ) { target ->
            ComposableSingletonsMainActivityKt.`lambda$-1815340774`.unwrapped(this, target, currentComposer, 0)
        }
        if (screen == "home" && !PremiumManager.isPremium) {
            Button(
                onClick = { navigate("plans") },
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = navy, contentColor = Color.White)
            ) {
                ComposableSingletonsMainActivityKt.`lambda$547789574`.unwrapped(this, currentComposer, 0)
            }
        }
        AnimatedVisibility(visible = showGear) {
            IconButton(onClick = { navigate("sms_settings") }) {
                Icon(Icons.Default.Settings, contentDescription = "SMS settings", tint = Color.White)
            }
        }
    }
}

@Composable
private fun BottomBar(screen: String, navigate: (String) -> Unit) {
    NavigationBar(containerColor = barBg) {
        listOf(
            Triple("home", "Home", Icons.Default.Home),
            Triple("messages", "Messages", Icons.Default.Email),
            Triple("settings", "Settings", Icons.Default.Settings)
        ).forEach { (target, label, icon) ->
            NavigationBarItem(
                selected = screen == target,
                onClick = { navigate(target) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color.White,
                    selectedTextColor = Color.White,
                    indicatorColor = navy,
                    unselectedIconColor = Color.White.copy(alpha = 0.5f),
                    unselectedTextColor = Color.White.copy(alpha = 0.5f)
                )
            )
        }
    }
}

/**
 * The lambda inside a field of ComposableSingletonsMainActivityKt. The Compose plugin wraps the
 * lambda given to composableLambdaInstance in a ComposableLambda of its own; the field's
 * ComposableLambda checks that one's arity before calling it, which fails for any lambda with
 * parameters (a scope or a TitleInfo). Calling the inner one works for every shape, e.g.
 * `lambda$-1977347262`.unwrapped(this, currentComposer, 0) in a RowScope.
 */
internal val ComposableLambda.unwrapped: ComposableLambda
    get() = javaClass.getDeclaredField("_block").apply { isAccessible = true }.get(this) as ComposableLambda

/** The back arrow and title of a sub-screen that the main top bar leaves out ([ownHeaderScreens]). */
@Composable
internal fun SubScreenHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
        }
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** True while the device has a default network. */
private fun isNetworkAvailable(context: Context): Boolean =
    context.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
