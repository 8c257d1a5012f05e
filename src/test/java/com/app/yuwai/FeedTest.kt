/*
 * Tests of the notification feed: a listener service captures posted notifications into
 * NotificationStore and reposts filtered copies according to each app's privacy mode. HomeScreen
 * groups the stored messages by app, and a PIN with SessionLock hides card content until it is
 * unlocked. Notifications are posted through a helper that both registers them with the listener
 * shadow and calls onNotificationPosted. NotificationStore is an in-memory singleton, so it is
 * cleared before each test.
 */
package com.app.yuwai

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    /**
     * This rule hosts the composables in its own activity, so HomeScreen and MessageLockSettings
     * are set with setContent directly.
     */
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before fun clearStore() = NotificationStore.clear()

    /**
     * Registers the notification as active with the listener shadow, so the service can find and
     * cancel it, and then calls onNotificationPosted as the system would.
     */
    private fun post(service: NotificationCaptureService, pkg: String, id: Int, title: String, text: String) {
        val n = Notification.Builder(ctx, "test").setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title).setContentText(text).build()
        val sbn = StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, n, Process.myUserHandle(), System.currentTimeMillis())
        shadowOf(service).addActiveNotification(sbn)
        service.onNotificationPosted(sbn)
    }

    /**
     * Adds a ready-made entry directly to the store, without the service, with time 0 and the
     * label "00:00".
     */
    private fun store(sender: String, text: String) = NotificationStore.add(
        StoredNotification(NotificationStore.nextId(), "com.whatsapp", sender, text, 0L, "00:00")
    )

    /**
     * Two packages are selected, and com.whatsapp is set to HIDE_BOTH. Of the four posts, only the
     * two from com.whatsapp may be stored, and only those are replaced by masked copies.
     */
    @Test fun capturedNotificationsFilterAndFeedByGroup() {
        val sms = "com.google.android.apps.messaging"
        HomeScreenConfig.setSelectedApps(ctx, setOf("com.whatsapp", sms))
        AppPrivacyConfig.setMode(ctx, "com.whatsapp", PrivacyMode.HIDE_BOTH)
        val service = Robolectric.buildService(NotificationCaptureService::class.java).create().get()
        post(service, "com.whatsapp", 1, "Alice", "hi")
        post(service, "com.whatsapp", 2, "Alice", "see you at 5")
        post(service, "org.telegram.messenger", 3, "Bob", "from an unselected app")
        // This SMS package is in the selected set, yet the test expects it to be neither stored
        // nor replaced.
        post(service, sms, 4, "Carol", "an SMS app is never captured")

        // The store lists the newest message first.
        assertEquals(listOf("see you at 5", "hi"), NotificationStore.notifications.map { it.messageText })
        // The originals are replaced by filtered copies.
        assertEquals(listOf("org.telegram.messenger", sms), service.activeNotifications.map { it.packageName })
        // Notifications posted by the app through NotificationManager: one masked repost for each
        // captured message, carrying the hide-both placeholder title and text.
        val reposts = shadowOf(ctx.getSystemService(NotificationManager::class.java)!!).allNotifications
        assertEquals(2, reposts.size)
        reposts.forEach {
            assertEquals("Notification", it.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals("You received a message", it.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        }

        compose.setContent { HomeScreen {} }
        compose.onNodeWithText("see you at 5").assertExists()
        // The collapsed group shows its newest message plus a count for the other one.
        compose.onNodeWithText("+1 more").assertExists()
        compose.onNodeWithText("Bob").assertDoesNotExist()
        compose.onNodeWithText("Carol").assertDoesNotExist()
        // Only after 2.5 s of compose clock time is the package recorded as read.
        compose.mainClock.advanceTimeBy(2500)
        assertTrue("com.whatsapp" in HomeScreenConfig.getReadPkgs(ctx))

        // Clicking the group's header expands it to every message, so the older one shows and the
        // count goes.
        compose.onNodeWithText("Alice").performClick()
        compose.onNodeWithText("hi").assertExists()
        compose.onNodeWithText("+1 more").assertDoesNotExist()

        compose.onNodeWithContentDescription("Delete message").performClick()
        // The delete completes within 1 s of compose time, after which both the store and the
        // screen are empty and the empty-state text shows.
        compose.mainClock.advanceTimeBy(1000)
        compose.waitForIdle()
        assertTrue(NotificationStore.notifications.isEmpty())
        compose.onNodeWithText("Alice").assertDoesNotExist()
        compose.onNodeWithText("No notifications yet").assertExists()
    }

    /**
     * With a PIN set and the session locked, a card hides sender and text behind "Notification is
     * protected" until the right PIN is entered. A wrong PIN shows an error, and after five misses
     * even the right PIN is refused.
     */
    @Test fun lockedCardAsksPinAndLocksOutAfterFiveMisses() {
        HomeScreenConfig.setLockPin(ctx, "1234")
        SessionLock.lock()
        store("Alice", "secret text")
        compose.setContent { HomeScreen {} }
        compose.onNodeWithText("Notification is protected").assertExists()
        compose.onNodeWithText("Alice").assertDoesNotExist()

        compose.onNodeWithText("Notification is protected").performClick()
        compose.onNodeWithText("Enter PIN").assertExists()
        fun submit(pin: String) {
            compose.onNode(hasSetTextAction()).performTextInput(pin)
            compose.onNodeWithText("Unlock").performClick()
        }
        submit("0000")
        compose.onNodeWithText("Wrong PIN").assertExists()
        submit("1234")
        compose.onNodeWithText("secret text").assertExists()
        compose.onNodeWithText("Notification is protected").assertDoesNotExist()

        // Locked again (as on screen off): five misses lock the right PIN out for 30 s.
        SessionLock.lock()
        // Five wrong entries in a row; the sixth entry is correct but must still show the error
        // and leave the session locked.
        repeat(5) { submit("9999") }
        submit("1234")
        compose.onNodeWithText("Wrong PIN").assertExists()
        assertFalse(SessionLock.isUnlocked)
    }

    /**
     * Setting a PIN turns the lock on and leaves the session locked. Turning the lock off needs
     * the current PIN: a wrong one shows the error and keeps the lock on, and the right one turns
     * it off.
     */
    @Test fun settingsSetThePinAndTurnItOffOnlyWithIt() {
        compose.setContent { MessageLockSettings() }
        compose.onNode(hasSetTextAction()).performTextInput("4321")
        compose.onNodeWithText("Set PIN").performClick()
        assertTrue(HomeScreenConfig.isLockEnabled(ctx) && HomeScreenConfig.verifyPin(ctx, "4321"))
        assertFalse(SessionLock.isUnlocked)
        // The current-PIN field is found by its label, because the screen now holds more than one
        // text field.
        val current = compose.onNode(hasSetTextAction() and hasText("Current PIN"))
        current.performTextInput("1111")
        compose.onNodeWithText("Turn off lock").performClick()
        compose.onNodeWithText("Wrong PIN").assertExists()
        assertTrue(HomeScreenConfig.isLockEnabled(ctx))
        current.performTextInput("4321")
        compose.onNodeWithText("Turn off lock").performClick()
        assertFalse(HomeScreenConfig.isLockEnabled(ctx))
    }

    /**
     * Messages from a non-social app are stored only once social-only is off. Show-original then
     * decides whether the original stays.
     */
    @Test fun otherAppsAreCapturedOnlyWithSocialOnlyOffAndShowOriginalDecidesTheReplacement() {
        val shop = "com.example.shop"
        val service = Robolectric.buildService(NotificationCaptureService::class.java).create().get()
        post(service, shop, 1, "Order", "while social-only is on")
        assertTrue(NotificationStore.notifications.isEmpty())

        HomeScreenConfig.setSocialOnlyEnabled(ctx, false)
        post(service, shop, 2, "Order", "shipped")
        HomeScreenConfig.setShowOriginalNonSocial(ctx, false)
        post(service, shop, 3, "Order", "delivered")
        // Post 1 was never captured and post 2 came while show-original was on, so both originals
        // remain; post 3 was cancelled and replaced.
        assertEquals(listOf("delivered", "shipped"), NotificationStore.notifications.map { it.messageText })
        // Shown as it came while show-original was on, replaced by Yuwai's copy after.
        assertEquals(listOf(1, 2), service.activeNotifications.map { it.id })

        compose.setContent { HomeScreen {} }
        compose.onNodeWithText("delivered").assertExists()
    }
}
