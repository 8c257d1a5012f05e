/*
 * Robolectric tests of the DM lock: an accessibility service that watches window-state events and
 * shows a PIN overlay through InstagramOverlayManager, the shortcut activity that turns the lock
 * on or off, the path from Settings to the service, the status notification's lock action, and the
 * background editor whose saved image the overlay shows. The tests feed events straight into the
 * service and find overlay views through Robolectric's window manager shadow. They read results
 * back from HomeScreenConfig and the overlay manager. The overlay manager keeps its showing and
 * verified state between tests, so tearDown clears both after each one.
 */
package com.app.yuwai

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.content.ComponentName
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DmLockTest {
    /**
     * An empty rule starts no activity of its own, so the settings test can launch MainActivity
     * through ActivityScenario and still query its compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() {
        // Hides the overlay and then drops the verified session, so a test that unlocks or shows
        // the overlay does not leave either state for the next test.
        InstagramOverlayManager.hide(true)
        InstagramOverlayManager.resetSession()
    }

    /**
     * Builds a TYPE_WINDOW_STATE_CHANGED event with the given class and package and calls the
     * service directly, in place of the system's delivery; pkg defaults to the locked app's
     * package.
     */
    private fun dmEvent(service: InstagramLockAccessibilityService, cls: String, pkg: String = "com.instagram.android") {
        val e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        e.packageName = pkg
        e.className = cls
        service.onAccessibilityEvent(e)
    }

    /** The first view in the overlay window that [match]es. */
    private fun overlayView(match: (View) -> Boolean): View {
        // Every root view added through the window manager, as recorded by the Robolectric shadow;
        // the overlay window is one of them.
        val views = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE)).views
        // Depth-first search: it returns v when v matches, otherwise the first match among the
        // children in order; a view that is not a ViewGroup and does not match gives null.
        fun find(v: View): View? =
            if (match(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // firstNotNullOf throws when no root holds a match, so a missing overlay view fails the
        // test at this point.
        return views.firstNotNullOf { find(it) }
    }

    /** Clicks the overlay's keys for [pin], found by their labels. */
    private fun typeOnOverlay(pin: String) =
        pin.forEach { d -> overlayView { it is TextView && it.text.toString() == d.toString() }.performClick() }

    /**
     * Walks one lock cycle: a thread window brings the overlay up, a wrong PIN leaves it up, and
     * the right PIN hides it and marks the session verified. An inbox window in the same session
     * shows nothing, screen off clears the verification so the thread is covered again, and a
     * launcher window hides the overlay.
     */
    @Test
    fun dmVisitShowsOverlay_rightPinUnlocksSession_screenOffLocksAgain() {
        HomeScreenConfig.setInstagramPin(ctx, "1234")
        // setupService creates and starts the service, giving a live instance that the synthetic
        // events are fed to.
        val service = Robolectric.setupService(InstagramLockAccessibilityService::class.java)

        dmEvent(service, "com.instagram.direct.DirectThreadActivity")
        assertTrue(InstagramOverlayManager.isShowing())

        // Four clicks on the key labelled 1; the overlay must stay up, so a wrong PIN never
        // unlocks.
        typeOnOverlay("1111")
        assertTrue("a wrong PIN keeps the lock", InstagramOverlayManager.isShowing())
        typeOnOverlay("1234")
        assertFalse(InstagramOverlayManager.isShowing())
        assertTrue(InstagramOverlayManager.isVerified())

        // A different DM window in the same package; while the session is verified it must not
        // bring the overlay back.
        dmEvent(service, "com.instagram.direct.DirectInboxActivity")
        assertFalse("the session stays unlocked", InstagramOverlayManager.isShowing())

        // The broadcast is only queued; idling the main looper delivers it to the receiver before
        // isVerified is read.
        ctx.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(InstagramOverlayManager.isVerified())
        dmEvent(service, "com.instagram.direct.DirectThreadActivity")
        assertTrue(InstagramOverlayManager.isShowing())

        // Home: the service hears the launcher's window only if its config names no packages.
        val config = ctx.resources.getXml(R.xml.accessibility_service_config).apply { while (name != "accessibility-service") next() }
        // The loop above moved the parser to the accessibility-service start tag. With no
        // packageNames attribute in the standard Android namespace, the system sends events from
        // every package, so the launcher's window event can reach the service.
        assertNull(config.getAttributeValue("http://schemas.android.com/apk/res/android", "packageNames"))
        dmEvent(service, "com.android.launcher3.Launcher", pkg = "com.android.launcher3")
        assertFalse(InstagramOverlayManager.isShowing())
    }

    /**
     * After the overlay's Back key is pressed, the overlay must stay up at once. After 1.6 s of
     * looper time, two GLOBAL_ACTION_BACK calls must have run and the overlay must be gone, so the
     * thread is never left uncovered in between.
     */
    @Test
    fun backOnTheOverlayKeepsTheThreadCoveredUntilTheBackPressesLand() {
        HomeScreenConfig.setInstagramPin(ctx, "1234")
        val service = Robolectric.setupService(InstagramLockAccessibilityService::class.java)
        dmEvent(service, "com.instagram.direct.DirectThreadActivity")

        overlayView { it is TextView && it.text.toString() == "Back" }.performClick()
        assertTrue(InstagramOverlayManager.isShowing())
        // idleFor moves the paused main looper's clock forward and runs every task posted within
        // that time; the test fixes only that both back presses and the hide have run by 1600 ms,
        // not their separate delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertFalse(InstagramOverlayManager.isShowing())
    }

    /**
     * Runs the shortcut activity through create() only, with the action in its extra, and requires
     * it to be finishing already, so each action is handled in onCreate without a screen.
     */
    private fun shortcut(action: String) {
        val intent = Intent(ctx, OverlayLockShortcutActivity::class.java)
            .putExtra(OverlayLockShortcutActivity.EXTRA_ACTION, action)
        val activity = Robolectric.buildActivity(OverlayLockShortcutActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
    }

    /**
     * Order matters: the first enable runs with no PIN stored. Then a PIN is stored and the lock
     * is set off explicitly, so the second enable is what turns it on. Last, disable runs with
     * shortcut control on and no authentication available.
     */
    @Test
    fun shortcutEnablesOnlyWithPin_andDisableNeedsAuthentication() {
        shortcut(OverlayLockShortcutActivity.ACTION_ENABLE_LOCK)
        assertFalse("no PIN, no lock", HomeScreenConfig.isInstagramLockEnabled(ctx))

        HomeScreenConfig.setInstagramPin(ctx, "1234")
        HomeScreenConfig.setInstagramLockEnabled(ctx, false)
        shortcut(OverlayLockShortcutActivity.ACTION_ENABLE_LOCK)
        assertTrue(HomeScreenConfig.isInstagramLockEnabled(ctx))

        HomeScreenConfig.setShortcutControlEnabled(ctx, true)
        // This is the platform BiometricManager from android.hardware.biometrics, whose shadow is
        // told that authentication cannot run.
        Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        shortcut(OverlayLockShortcutActivity.ACTION_DISABLE_LOCK)
        assertTrue("no authentication available, lock stays on", HomeScreenConfig.isInstagramLockEnabled(ctx))
    }

    @Test
    fun settingsLeadToTheServiceAndShortcutControlWaitsForThePrompt() {
        // Creating and destroying the service before the launch leaves no live instance, and the
        // test expects the turn-on row to show while none is alive.
        Robolectric.buildService(InstagramLockAccessibilityService::class.java).create().destroy()
        // Marks legal acceptance and onboarding as done, so the launch lands where the Settings
        // entry can be clicked.
        HomeScreenConfig.setLegalAccepted(ctx, true)
        HomeScreenConfig.setOnboardingDone(ctx)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Turn on accessibility service").performScrollTo().performClick()
            compose.onNodeWithText("I agree").performClick()
            scenario.onActivity { assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(it).nextStartedActivity.action) }

            // Back from Android's settings with the service on: the notice goes.
            val service = Robolectric.buildService(InstagramLockAccessibilityService::class.java).create()
            // Stepping down to STARTED and back to RESUMED reruns the resume path as a return from
            // system settings would, so the screen checks the now-live service again.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("Turn on accessibility service").assertDoesNotExist()
            service.destroy()

            // The switch of the row whose title and subtitle it stands beside.
            val bottom = compose.onNodeWithText("from the status notification", substring = true).performScrollTo().fetchSemanticsNode().boundsInRoot.bottom
            val top = compose.onNodeWithText("Shortcut control").fetchSemanticsNode().boundsInRoot.top
            val switch = compose.onNode(isToggleable() and SemanticsMatcher("beside Shortcut control") { it.boundsInRoot.center.y in top..bottom })
            // The click must start the shortcut activity with ACTION_ENABLE_SHORTCUT instead of
            // writing the setting itself.
            switch.performClick()
            scenario.onActivity {
                val prompt = shadowOf(it).nextStartedActivity
                assertEquals(OverlayLockShortcutActivity::class.java.name, prompt.component!!.className)
                assertEquals(OverlayLockShortcutActivity.ACTION_ENABLE_SHORTCUT, prompt.getStringExtra(OverlayLockShortcutActivity.EXTRA_ACTION))
            }
            // Until the prompt succeeds nothing changes.
            assertFalse(HomeScreenConfig.isShortcutControlEnabled(ctx))
            // The switch stays off as well as the stored flag, so the UI does not show a change
            // the prompt has not allowed.
            switch.assertIsOff()
        }
    }

    /**
     * With a PIN stored and shortcut control on, the foreground notification offers only "Turn off
     * lock". Turning the lock off through HomeScreenConfig, with no further call on the service,
     * must change the offer to "Turn on lock".
     */
    @Test
    fun statusNotificationOffersTurnOffWhileLocked() {
        HomeScreenConfig.setInstagramPin(ctx, "1234")
        HomeScreenConfig.setShortcutControlEnabled(ctx, true)
        val service = Robolectric.setupService(OverlayNotificationService::class.java)
        // Reads the notification last passed to startForeground; its actions array may be null, so
        // orEmpty gives an empty list.
        fun actions() = shadowOf(service).lastForegroundNotification.actions.orEmpty().map { it.title.toString() }
        try {
            assertEquals(listOf("Turn off lock"), actions())
            HomeScreenConfig.setInstagramLockEnabled(ctx, false)
            assertEquals(listOf("Turn on lock"), actions())
        } finally {
            // onDestroy runs in finally, so the service is torn down even when an assertion fails.
            service.onDestroy()
        }
    }

    /**
     * Saving in the editor must write a non-empty image file, store its path, and call onBack; the
     * DM overlay must then show a bitmap decoded from that path.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun editorSaveWritesImageAndStoresPath() {
        // runComposeUiTest hosts the screen in a bare ComponentActivity.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        // runComposeUiTest launches a plain ComponentActivity, which the shadow package manager
        // must know first; the line above registers it.
        runComposeUiTest { saveInEditor() }
    }

    @OptIn(ExperimentalTestApi::class)
    private fun ComposeUiTest.saveInEditor() {
        var back = false
        setContent { InstaBgEditorScreen(onBack = { back = true }) }
        onNodeWithText("Save").performClick()
        // The save may finish off the main thread, so each poll idles the main looper and the wait
        // ends once onBack has run and a path is stored; it fails after 10 s.
        waitUntil(timeoutMillis = 10_000) { shadowOf(Looper.getMainLooper()).idle(); back && HomeScreenConfig.getCustomInstaBgPath(ctx) != null }
        waitForIdle()
        val path = HomeScreenConfig.getCustomInstaBgPath(ctx)!!
        assertTrue(File(path).length() > 0)
        assertTrue(back)

        // The DM overlay shows the saved image.
        InstagramOverlayManager.show(ctx)
        // show is called directly, with no event and no PIN. The ImageView's bitmap was created
        // from the stored file path, as the shadow records.
        val shown = ((overlayView { it is ImageView } as ImageView).drawable as BitmapDrawable).bitmap
        assertEquals(path, shadowOf(shown).createdFromPath)
    }
}
