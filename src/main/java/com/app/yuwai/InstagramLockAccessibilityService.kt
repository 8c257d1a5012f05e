/*
 * Follows accessibility events from Instagram, Messenger and WhatsApp to track whether the user is
 * outside them, on a feed, or in DMs, and shows the lock overlay from InstagramOverlayManager when
 * DM content appears and the manager is not yet verified. Window-state events classify screens by
 * activity class name. Throttled content events scan the active window for visible labels. Every
 * state change goes through transitionTo, which hides the overlay on leaving a DM state unless a
 * navigation-driven dismissal is pending. The overlay's dismiss callback presses back once or
 * twice and arms a delayed forced dismissal, which a confirmed feed screen or a switch to another
 * app can complete early.
 */
package com.app.yuwai

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class InstagramLockAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "InstagramA11y"

        // Target packages
        private const val INSTAGRAM_PKG = "com.instagram.android"
        private const val MESSENGER_PKG = "com.facebook.orca"
        private const val WHATSAPP_PKG  = "com.whatsapp"

        /**
         * Readable from other threads; true from the end of onCreate until onDestroy.
         */
        @Volatile
        var isConnected: Boolean = false
            private set
    }

    // ── State machine ──────────────────────────────────────────────────────────
    private var navigationPendingDismiss = false

    private fun armDismissAfterNavigation() {
        navigationPendingDismiss = true
        // Fallback: if no feed screen or other app is observed within 1200 ms, the overlay is
        // removed anyway.
        handler.postDelayed({
            if (navigationPendingDismiss) {
                navigationPendingDismiss = false
                InstagramOverlayManager.forceDismiss()
            }
        }, 1200)
    }

    /**
     * Does nothing unless a dismissal is armed. It clears the flag before forcing the dismissal,
     * so the pending timer becomes a no-op.
     */
    private fun completePendingDismiss(reason: String) {
        if (!navigationPendingDismiss) return
        navigationPendingDismiss = false

        InstagramOverlayManager.forceDismiss()
    }

    /**
     * IDLE means none of the three apps is in front. Each app has a FEED state for any non-DM
     * screen and a DM state that covers both the inbox and an open thread.
     */
    enum class AppState {
        IDLE,
        INSTAGRAM_FEED,
        INSTAGRAM_DM,
        WHATSAPP_FEED,
        WHATSAPP_DM,
        MESSENGER_FEED,
        MESSENGER_DM
    }

    private val handler = Handler(Looper.getMainLooper())
    private var currentState: AppState = AppState.IDLE
    
    // Last known thread state per app
    private var instaInThread = false
    private var msgrInThread = false
    
    /**
     * Counts consecutive content scans that found no DM content while in a DM state. It is reset
     * when DM content is seen and on any transition to a feed state or IDLE.
     */
    private var exitGraceCounter = 0
    private val EXIT_GRACE_THRESHOLD = 3
    /**
     * elapsedRealtime of the last accepted content scan. It is shared by all three apps, so a scan
     * of one app delays the next scan of any app.
     */
    private var lastContentScanTime = 0L

    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                // Turning the screen off resets the overlay session and forces IDLE, which also
                // hides the overlay.
                InstagramOverlayManager.resetSession()
                transitionTo(AppState.IDLE, "Screen Off")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        registerReceiver(screenOffReceiver, filter)
        // The callback is registered before warmup and before isConnected is set, so it is in
        // place before the service reports itself connected.
        InstagramOverlayManager.setOnDismissCallback {
            // For Instagram, the thread flag is refreshed from a live scan, because the last event
            // may be stale. Messenger uses its last recorded value.
            if (currentState == AppState.INSTAGRAM_DM) {
                instaInThread = isInstaThreadLive()
            }
            // WhatsApp has no thread flag, so from WHATSAPP_DM both values are false and the else
            // branch always sends two back presses. The same happens from IDLE or any feed state.
            val instaAtInbox = currentState == AppState.INSTAGRAM_DM && !instaInThread
            val msgrAtInbox = currentState == AppState.MESSENGER_DM && !msgrInThread

            // Leaving through the inbox takes one back press. Inside a thread it takes a second
            // one, 300 ms later. The delay gives the first press time to land.
            // Pending from now on, so the predicted feed state below leaves the overlay up until
            // the armed dismissal removes it.
            navigationPendingDismiss = true
            performGlobalAction(GLOBAL_ACTION_BACK)

            // From an inbox one back press reaches the feed; otherwise press back
            // once more before arming the dismissal.
            if (instaAtInbox || msgrAtInbox) {
                // Example: Instagram inbox with instaAtInbox true gives one back press now and a
                // forced dismissal no later than 1200 ms after it.
                armDismissAfterNavigation()
            } else {
                // Example: inside a thread, back is pressed at 0 ms and again at 300 ms, and the
                // 1200 ms fallback is counted from the second press.
                handler.postDelayed({
                    performGlobalAction(GLOBAL_ACTION_BACK)
                    armDismissAfterNavigation()
                }, 300)
            }

            // Predict the state change
            when (currentState) {
                AppState.WHATSAPP_DM -> transitionTo(AppState.WHATSAPP_FEED, "User Back Navigation")
                AppState.MESSENGER_DM -> transitionTo(AppState.MESSENGER_FEED, "User Back Navigation")
                else -> transitionTo(AppState.INSTAGRAM_FEED, "User Back Navigation")
            }
        }
        InstagramOverlayManager.warmup(this)
        isConnected = true
    }

    override fun onDestroy() {
        super.onDestroy()
        isConnected = false
        // Each cleanup step swallows its own exception, so a failed unregister cannot stop the
        // overlay from being hidden.
        try { unregisterReceiver(screenOffReceiver) } catch (e: Exception) {}
        try { InstagramOverlayManager.hide(true) } catch (e: Exception) {}
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // The master switch is read on every event. While it is off, no state is updated, so the
        // state machine keeps whatever it last held.
        if (!HomeScreenConfig.isInstagramLockEnabled(this)) return

        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> handleWindowStateChanged(event)
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> handleWindowContentChanged(event)
            else -> {}
        }
    }

    private fun handleWindowStateChanged(event: AccessibilityEvent) {
        // A null package becomes an empty string, which matches no branch below and changes
        // nothing.
        val pkg = event.packageName?.toString() ?: ""
        val cls = event.className?.toString() ?: ""

        // Events from this app's own windows are ignored, so showing its own UI never counts as
        // leaving a social app.
        if (pkg == this.packageName) return

        if (pkg == INSTAGRAM_PKG) {
            if (HomeScreenConfig.isInstagramDmLockEnabled(this)) {
                if (isDmClassName(cls)) {
                    // Example: a class name containing "Thread" sets the flag; one containing only
                    // "Inbox" clears it.
                    instaInThread = cls.lowercase().contains("thread")
                    if (currentState != AppState.INSTAGRAM_DM) transitionTo(AppState.INSTAGRAM_DM, "DM Activity: $cls")
                    // The overlay is shown only when it is both unverified and not already up, so
                    // repeated DM events do not stack overlays.
                    if (currentState == AppState.INSTAGRAM_DM && !InstagramOverlayManager.isVerified() && !InstagramOverlayManager.isShowing()) {
                        InstagramOverlayManager.show(this)
                    }
                } else {
                    // A non-DM activity seen while already in the DM state leaves the state alone;
                    // only content scans or leaving the app move it back to the feed. When this
                    // app's DM lock is off, its events change nothing.
                    if (currentState != AppState.INSTAGRAM_FEED && currentState != AppState.INSTAGRAM_DM) {
                        transitionTo(AppState.INSTAGRAM_FEED, "App Launched")
                    }
                }
            }
        } else if (pkg == WHATSAPP_PKG) {
            if (HomeScreenConfig.isWhatsAppDmLockEnabled(this)) {
                if (isWaDmClassName(cls)) {
                    if (currentState != AppState.WHATSAPP_DM) transitionTo(AppState.WHATSAPP_DM, "DM Activity: $cls")
                    if (currentState == AppState.WHATSAPP_DM && !InstagramOverlayManager.isVerified() && !InstagramOverlayManager.isShowing()) {
                        InstagramOverlayManager.show(this)
                    }
                } else {
                    if (currentState != AppState.WHATSAPP_FEED && currentState != AppState.WHATSAPP_DM) {
                        transitionTo(AppState.WHATSAPP_FEED, "App Launched")
                    }
                }
            }
        } else if (pkg == MESSENGER_PKG) {
            if (HomeScreenConfig.isMessengerDmLockEnabled(this)) {
                if (isMsgrDmClassName(cls)) {
                    if (currentState != AppState.MESSENGER_DM) transitionTo(AppState.MESSENGER_DM, "DM Activity: $cls")
                    if (currentState == AppState.MESSENGER_DM && !InstagramOverlayManager.isVerified() && !InstagramOverlayManager.isShowing()) {
                        InstagramOverlayManager.show(this)
                    }
                } else {
                    if (currentState != AppState.MESSENGER_FEED && currentState != AppState.MESSENGER_DM) {
                        transitionTo(AppState.MESSENGER_FEED, "App Launched")
                    }
                }
            }
        } else if (pkg.isNotEmpty() && !pkg.contains("systemui") && !pkg.contains("instagram") && pkg != WHATSAPP_PKG && pkg != MESSENGER_PKG) {
            transitionTo(AppState.IDLE, "Left social app for $pkg")
            completePendingDismiss("Left social app for $pkg")
        }
    }

    private fun handleWindowContentChanged(event: AccessibilityEvent) {
        // A null package ends handling here, unlike the window-state path.
        val pkg = event.packageName?.toString() ?: return
        val isInsta = pkg == INSTAGRAM_PKG
        val isWa = pkg == WHATSAPP_PKG
        val isMsgr = pkg == MESSENGER_PKG

        if (!isInsta && !isWa && !isMsgr) return
        if (isInsta && !HomeScreenConfig.isInstagramDmLockEnabled(this)) return
        if (isWa && !HomeScreenConfig.isWhatsAppDmLockEnabled(this)) return
        if (isMsgr && !HomeScreenConfig.isMessengerDmLockEnabled(this)) return

        val now = SystemClock.elapsedRealtime()
        val isInFeed = currentState == AppState.INSTAGRAM_FEED || currentState == AppState.WHATSAPP_FEED
        // Minimum gap between scans: 250 ms in INSTAGRAM_FEED, 500 ms in WHATSAPP_FEED, and 1000
        // ms otherwise, including MESSENGER_FEED, the DM states and IDLE. Example: in
        // INSTAGRAM_DM, an event 600 ms after the last scan is dropped.
        val throttle = if (currentState == AppState.INSTAGRAM_FEED) 250 else if (isInFeed) 500 else 1000
        if (now - lastContentScanTime < throttle) return
        // The timestamp is taken before the root is fetched, so an event whose root is missing or
        // belongs to another package still uses up the throttle slot.
        lastContentScanTime = now

        val root = rootInActiveWindow ?: return
        // The active window can belong to a different package than the event; such a root is
        // released without scanning.
        if (root.packageName?.toString() != pkg) {
            root.recycle()
            return
        }

        // Each scanner tests inbox first, checks for a thread only if no inbox was found, and
        // checks feed markers only if neither was found, so at most one of the three is true.
        val (inbox, thread, feed) = if (isWa) scanWhatsAppContent(root) else if (isMsgr) scanMessengerContent(root) else scanContent(root)
        root.recycle()

        // WhatsApp results update no thread flag.
        if (isMsgr) msgrInThread = thread else if (!isWa) instaInThread = thread

        val targetDmState = if (isWa) AppState.WHATSAPP_DM else if (isMsgr) AppState.MESSENGER_DM else AppState.INSTAGRAM_DM
        val targetFeedState = if (isWa) AppState.WHATSAPP_FEED else if (isMsgr) AppState.MESSENGER_FEED else AppState.INSTAGRAM_FEED

        if (inbox || thread) {
            exitGraceCounter = 0
            // Bring the state machine in line with the visible content
            if (currentState != targetDmState) {
                transitionTo(targetDmState, "Content: Inbox=$inbox Thread=$thread")
            }
            // Show the lock overlay while DM content is visible and not yet verified
            if (currentState == targetDmState && !InstagramOverlayManager.isVerified() && !InstagramOverlayManager.isShowing()) {
                InstagramOverlayManager.show(this)
            }
        } else {
            // Exit Logic: No DM content found.
            if (currentState == targetDmState) {
                val graceLimit = EXIT_GRACE_THRESHOLD
                // With a threshold of 3, the third consecutive empty scan in the DM state moves to
                // the feed. Since DM scans are at least 1000 ms apart, that is at least about 2
                // seconds after the first. A visible feed marker moves it on the first empty scan.
                if (++exitGraceCounter >= graceLimit || feed) {
                    transitionTo(targetFeedState, "DM content lost (Grace=$exitGraceCounter Feed=$feed)")
                }
            }
        }

        // After a predicted feed transition, the first scan of that app showing neither inbox nor
        // thread completes the armed dismissal early.
        if (navigationPendingDismiss && currentState == targetFeedState && !inbox && !thread) {
            completePendingDismiss("Navigation completed ($pkg feed reached)")
        }
    }

    // ── Instagram logic ───────────────────────────────────────────────────────
    private fun isDmClassName(cn: String) = cn.lowercase().let { it.contains("direct") || it.contains("thread") || it.contains("inbox") || it.contains("messenger") }
    private fun isInstaThreadLive(): Boolean {
        // When there is no root, or the root is not Instagram, the last known flag is returned
        // unchanged.
        val root = rootInActiveWindow ?: return instaInThread
        if (root.packageName?.toString() != INSTAGRAM_PKG) { root.recycle(); return instaInThread }
        val scan = scanContent(root)
        root.recycle()
        return scan.second
    }

    // Returns (inbox, thread, definitely not in DM)
    private fun scanContent(root: AccessibilityNodeInfo): Triple<Boolean, Boolean, Boolean> {
        val inbox = isDmInbox(root)
        val thread = !inbox && isDmThread(root)
        val feed = !inbox && !thread && isDefinitelyNotInDm(root)
        return Triple(inbox, thread, feed)
    }

    /**
     * Either tab label alone or "New message" is enough; "Messages" counts only with "Search" or
     * "Requests". Example: "Search" alone gives false.
     */
    private fun isDmInbox(root: AccessibilityNodeInfo): Boolean {
        val msgs = findNode(root, "Messages")
        val search = findNode(root, "Search")
        val requests = findNode(root, "Requests")
        val primary = findNode(root, "Primary")
        val general = findNode(root, "General")
        val newMsg = findNode(root, "New message")
        return primary || general || (msgs && (search || requests)) || (requests && search) || newMsg
    }

    /**
     * Any single one of these labels counts as an open thread.
     */
    private fun isDmThread(root: AccessibilityNodeInfo): Boolean {
        // Clear Instagram DM indicators
        return findNode(root, "Message...")
            || findNode(root, "Send a message...")
            || findNode(root, "Video call")
            || findNode(root, "Audio call")
    }

    /**
     * Any single one of these labels means the screen is not a DM screen, which allows an
     * immediate exit from the DM state.
     */
    private fun isDefinitelyNotInDm(root: AccessibilityNodeInfo): Boolean {
        return findNode(root, "Suggested for you")
            || findNode(root, "Stories")
            || findNode(root, "Add comment...")
    }

    // ── WhatsApp logic ────────────────────────────────────────────────────────
    private fun isWaDmClassName(cn: String) = cn.lowercase().let { it.contains("conversation") || it.contains("chatinfo") }
    private fun scanWhatsAppContent(root: AccessibilityNodeInfo): Triple<Boolean, Boolean, Boolean> {
        val inbox = isWaInbox(root)
        val thread = !inbox && isWaThread(root)
        val feed = !inbox && !thread && isWaDefinitelyNotInDm(root)
        return Triple(inbox, thread, feed)
    }

    /**
     * A visible "Type a message" rules out the Chats plus Search combination. Example: Chats,
     * Search and Type a message together give false, unless "New chat" is visible.
     */
    private fun isWaInbox(root: AccessibilityNodeInfo): Boolean {
        val newChat = findNode(root, "New chat")
        val chats = findNode(root, "Chats")
        val search = findNode(root, "Search")
        val mediaPanel = findNode(root, "Type a message")
        return newChat || (chats && search && !mediaPanel)
    }

    /**
     * The message field is enough on its own; a call button counts only together with "Attach".
     */
    private fun isWaThread(root: AccessibilityNodeInfo): Boolean {
        // Clear WhatsApp thread indicators
        val typeMsg = findNode(root, "Type a message")
        val voice = findNode(root, "Voice call")
        val video = findNode(root, "Video call")
        val attach = findNode(root, "Attach")
        return typeMsg || (voice && attach) || (video && attach)
    }

    /**
     * Any single one of these labels marks a non-DM WhatsApp screen.
     */
    private fun isWaDefinitelyNotInDm(root: AccessibilityNodeInfo): Boolean {
        return findNode(root, "My status")
            || findNode(root, "New community")
            || findNode(root, "End call")
    }

    // ── Messenger logic ───────────────────────────────────────────────────────
    private fun isMsgrDmClassName(cn: String) = cn.lowercase().let { it.contains("thread") || it.contains("conversation") }
    private fun scanMessengerContent(root: AccessibilityNodeInfo): Triple<Boolean, Boolean, Boolean> {
        val inbox = isMsgrInbox(root)
        val thread = !inbox && isMsgrThread(root)
        val feed = !inbox && !thread && isMsgrDefinitelyNotInDm(root)
        return Triple(inbox, thread, feed)
    }

    /**
     * "Chats" must be visible, plus at least one of People, Search or Stories.
     */
    private fun isMsgrInbox(root: AccessibilityNodeInfo): Boolean {
        val chats = findNode(root, "Chats")
        val people = findNode(root, "People")
        val searchIdx = findNode(root, "Search")
        val stories = findNode(root, "Stories")
        return chats && (people || searchIdx || stories)
    }

    /**
     * The message field alone is enough; otherwise two of the header labels must appear together.
     */
    private fun isMsgrThread(root: AccessibilityNodeInfo): Boolean {
        // Clear Messenger thread indicators
        val msgField = findNode(root, "Message...")
        val call = findNode(root, "Call")
        val video = findNode(root, "Video")
        val status = findNode(root, "Active")
        return msgField || (call && video) || (status && call)
    }

    /**
     * Each pair is accepted only when both labels are visible; "Create new chat" is enough by
     * itself.
     */
    private fun isMsgrDefinitelyNotInDm(root: AccessibilityNodeInfo): Boolean {
        return (findNode(root, "Calls") && findNode(root, "Voicemail"))
            || (findNode(root, "People") && findNode(root, "Recently active"))
            || (findNode(root, "Settings") && findNode(root, "Notifications"))
            || findNode(root, "Create new chat")
    }

    /**
     * The platform search matches labels that contain the string, ignoring case, so "Call" also
     * matches "Video call" or "Calls". Only nodes visible to the user count, and every returned
     * node is recycled.
     */
    private fun findNode(root: AccessibilityNodeInfo, text: String): Boolean {
        val nodes = root.findAccessibilityNodeInfosByText(text)
        val found = nodes.any { it.isVisibleToUser }
        nodes.forEach { it.recycle() }
        return found
    }

    // ── Transitions ───────────────────────────────────────────────────────────
    private fun transitionTo(newState: AppState, reason: String) {
        // Re-entering the current state is a no-op, so a repeated feed transition does not hide
        // the overlay.
        if (currentState == newState) return
        
        when (newState) {
            AppState.INSTAGRAM_DM, AppState.WHATSAPP_DM, AppState.MESSENGER_DM -> {
                // Overlay will be shown by handleWindowStateChanged or handleWindowContentChanged
            }
            AppState.INSTAGRAM_FEED, AppState.WHATSAPP_FEED, AppState.MESSENGER_FEED -> {
                if (currentState == AppState.INSTAGRAM_DM) { instaInThread = false }
                if (currentState == AppState.MESSENGER_DM) { msgrInThread = false }
                
                // While a navigation-driven dismissal is pending, the overlay is left up for
                // completePendingDismiss or its timer to remove.
                if (InstagramOverlayManager.isShowing() && !navigationPendingDismiss) {
                    InstagramOverlayManager.hide()
                }
                exitGraceCounter = 0
            }
            // IDLE hides the overlay even while a dismissal is pending; in that case the pending
            // flag stays set until completePendingDismiss or the timer clears it.
            AppState.IDLE -> {
                instaInThread = false
                msgrInThread = false
                InstagramOverlayManager.hide()
                exitGraceCounter = 0
            }
        }
        
        // The new state is stored last, so the branches above read the previous state.
        currentState = newState
    }

    override fun onInterrupt() {}
}
