/*
 * Compose tests of the privacy settings: the app selection sheet, per-app and all-app privacy
 * modes, background choices gated by Plus, and do-not-disturb slots. Each test drives the UI and
 * reads the saved result back through HomeScreenConfig or AppPrivacyConfig. The compose rule sits
 * inside a RuleChain, so its host activity is registered with the package manager before it
 * starts. PremiumManager state would carry over between tests, so it is reset to unpaid after each
 * one.
 */
package com.app.yuwai

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.os.Looper
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacySettingsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val compose = createComposeRule()

    // The rule's host activity must be known to the package manager before it starts.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }).around(compose)
    private val wa = "com.whatsapp"
    private val tg = "org.telegram.messenger"

    @After fun unpaid() = PremiumManager.updatePremium(false)

    /**
     * Installs a bare PackageInfo for each package, so package manager lookups by name find it.
     */
    private fun install(vararg pkgs: String) = pkgs.forEach { p ->
        shadowOf(ctx.packageManager).installPackage(
            PackageInfo().apply { packageName = p; applicationInfo = ApplicationInfo().apply { packageName = p } }
        )
    }

    /**
     * The checkbox is the toggleable child of the node that holds the app's name, which tells it
     * apart from a click on the row.
     */
    private fun checkbox(app: String) = compose.onNode(isToggleable() and hasParent(hasText(app)))
    private fun apply(mode: String) = compose.onNode(hasText("Apply") and hasParent(hasText(mode)))
    /**
     * Scrolls first, because the settings screen scrolls and the target may be off screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    @Test fun appSelectionTogglesByRowAndCheckboxDoneSavesCancelDrops() {
        install(wa, tg)
        HomeScreenConfig.setSelectedApps(ctx, setOf(tg))
        var open by mutableStateOf(true)
        compose.setContent { if (open) AppSelectionSheet(onDismiss = { open = false }) }
        // The list loads asynchronously, so each poll idles the main looper until the first listed
        // app appears, for at most 5 s.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText("WhatsApp").fetchSemanticsNodes().isNotEmpty() }
        // Only the installed apps of ALL_APPS are listed.
        compose.onNodeWithText("Signal").assertDoesNotExist()
        checkbox("Telegram").assertIsOn()

        compose.onNodeWithText("WhatsApp").performClick()   // row: select
        checkbox("WhatsApp").assertIsOn()
        checkbox("Telegram").performClick()                   // checkbox: deselect
        checkbox("Telegram").assertIsOff()
        // Cancel must drop the edits, leaving only the previously saved package selected.
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle()
        assertEquals(setOf(tg), HomeScreenConfig.getSelectedApps(ctx))

        compose.runOnIdle { open = true }
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText("WhatsApp").fetchSemanticsNodes().isNotEmpty() }
        // Reopening reads the saved set again, so the ticks made before the cancel are gone.
        checkbox("WhatsApp").assertIsOff()                    // the cancelled ticks are gone
        compose.onNodeWithText("Telegram").performClick()   // row: deselect
        checkbox("WhatsApp").performClick()                   // checkbox: select
        compose.onNodeWithText("Done").performClick()
        compose.waitForIdle()
        assertEquals(setOf(wa), HomeScreenConfig.getSelectedApps(ctx))
        // Done saves the new set and dismisses the sheet through onDismiss.
        assertFalse(open)
    }

    /**
     * A mode applied inside one app's card changes filtering for that app only. The "All apps"
     * card applies its mode to every selected app, and the app cards then show it.
     */
    @Test fun modeAppliesToOneAppAndApplyToAllToEvery() {
        HomeScreenConfig.setSelectedApps(ctx, setOf(wa, tg))
        compose.setContent { PrivacySettingsScreen(navigate = {}) }

        click("WhatsApp")
        apply("Hide both").tap()
        compose.onNode(hasText("Hide both") and hasText("Active")).assertExists()
        // Only the package whose mode was just set is filtered.
        assertEquals(listOf(true, false), listOf(wa, tg).map { AppPrivacyConfig.shouldFilter(ctx, it) })
        assertEquals("Notification", AppPrivacyConfig.filterTitle(ctx, wa, "Alice"))
        assertEquals("You received a message", AppPrivacyConfig.filterText(ctx, wa, "hi"))
        assertEquals("Alice", AppPrivacyConfig.filterTitle(ctx, tg, "Alice"))
        assertEquals("hi", AppPrivacyConfig.filterText(ctx, tg, "hi"))
        click("WhatsApp")                                     // collapse

        click("All apps")
        apply("Hide sender").tap()
        for (p in listOf(wa, tg)) {
            assertEquals("Notification", AppPrivacyConfig.filterTitle(ctx, p, "Alice"))
            // With Hide sender, the title is masked and the text passes through unchanged.
            assertEquals("hi", AppPrivacyConfig.filterText(ctx, p, "hi"))
        }
        // The app cards show the new saved mode.
        compose.onNode(hasText("Telegram") and hasText("Hide sender")).assertExists()
    }

    /**
     * Without Plus, picking the premium background leaves the stored index at -1 and offers Buy
     * Plus, which navigates to "plans". The free background is stored as index 5 and removes the
     * offer. With Plus, the premium one is stored as 3.
     */
    @Test fun premiumBackgroundNeedsPlusFreeOneApplies() {
        PremiumManager.updatePremium(false)
        var route = ""
        compose.setContent { PrivacySettingsScreen(navigate = { route = it }) }

        click("GameX D2")
        assertEquals(-1, HomeScreenConfig.getCustomBgIndex(ctx))
        click("Buy Plus")
        assertEquals("plans", route)

        click("GameX")
        assertEquals(5, HomeScreenConfig.getCustomBgIndex(ctx))
        compose.onNodeWithText("Buy Plus").assertDoesNotExist()

        PremiumManager.updatePremium(true)
        click("GameX D2")
        assertEquals(3, HomeScreenConfig.getCustomBgIndex(ctx))
    }

    /**
     * Adding a slot named "Night" stores it with the start and end values the dialog opens with
     * (22, 0, 7, 0). Switching it on saves it as active, and a left swipe deletes it from both
     * storage and the screen.
     */
    @Test fun dndSlotAddSwitchOnAndSwipeAway() {
        compose.setContent { PrivacySettingsScreen(navigate = {}) }

        click("+  Add Slot")
        // The third text field is the name field of the add dialog.
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("Night")
        compose.onNodeWithText("Add").performClick()
        assertEquals(listOf(HomeScreenConfig.DndSlot(22, 0, 7, 0, "Night")), HomeScreenConfig.getDndSlots(ctx))

        // The slot's switch node carries the slot's name, so one node serves for toggling, swiping
        // and checking the state.
        val slot = compose.onNode(isToggleable() and hasText("Night"))
        slot.tap()
        assertEquals(true, HomeScreenConfig.getDndSlots(ctx).single().active)
        slot.assertIsOn()

        slot.performScrollTo().performTouchInput { swipeLeft() }
        compose.waitForIdle()
        assertEquals(emptyList<HomeScreenConfig.DndSlot>(), HomeScreenConfig.getDndSlots(ctx))
        compose.onNodeWithText("Night").assertDoesNotExist()
    }
}
