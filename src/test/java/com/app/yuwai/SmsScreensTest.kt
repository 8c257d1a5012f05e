/*
 * Exercises the SMS screens under Robolectric. An in-memory ContentProvider answers both SMS and
 * contacts queries from the companion lists, and each test checks what the screens show and what
 * they record through SmsRepository, SmsLocalStore or the SmsManager shadows. setUp refills the
 * static message list and registers the provider before any screen is composed. show() then
 * composes a small router that switches screens on this class's mutable states, and tests move
 * between screens by assigning the screen state through go(). Waits go through until(), which
 * idles the main looper on every poll.
 */
package com.app.yuwai

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Telephony.Sms
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SmsScreensTest {
    /**
     * Application context shared by setUp's provider and permission setup and by the direct
     * SmsRepository and HomeScreenConfig calls.
     */
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Not annotated as a rule itself: it runs only as the inner link of the chain below, after the
     * activity has been registered.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The host activity of the screens must be known to the package manager before it starts.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // addActivityIfNotPresent leaves an existing entry alone, so this can run before every
            // test without adding a duplicate.
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }).around(compose)

    /** Stands in for the system SMS provider ("sms") and the contacts provider. */
    class FakeProvider : ContentProvider() {
        override fun onCreate() = true
        // Selection and sort order are ignored, and rows are picked from the URI, so every SMS
        // query sees the whole message list. For example, a search argument "%carol%" trims to
        // "carol" and matches a name case-insensitively, while "5550003" matches only through the
        // number, compared case-sensitively as a substring.
        override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, sort: String?): Cursor {
            val rows = when {
                // Oldest first by DATE; every message map needs a Long date or this cast throws.
                uri.authority == "sms" -> sms.sortedBy { it[Sms.DATE] as Long }
                // A phone lookup matches a number exactly as given in the last path segment; any
                // other contacts URI falls to the search branch, which needs a non-null first
                // selection argument.
                uri.pathSegments[0] == "phone_lookup" -> contacts.filter { it[Phone.NUMBER] == uri.lastPathSegment }
                else -> args!![0].trim('%').let { q ->
                    contacts.filter { (it[Phone.DISPLAY_NAME] as String).contains(q, true) || (it[Phone.NUMBER] as String).contains(q) }
                }
            }
            // Rows are filled in projection order, and a column a map lacks reads as null, so the
            // message with no address becomes a row with a null address. A null projection throws
            // here.
            return MatrixCursor(projection).apply { rows.forEach { r -> addRow(projection!!.map { r[it] }) } }
        }
        override fun getType(uri: Uri): String? = null
        // Writes are accepted and dropped: only edits to the companion lists change what queries
        // return, so nothing deleted or sent ever changes this provider.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Static, so every provider instance Robolectric creates reads the same data.
     */
    companion object {
        /**
         * Keyed by Sms column names; setUp refills it and tests append to it mid-run as newly
         * arrived messages.
         */
        val sms = mutableListOf<Map<String, Any>>()
        val contacts = listOf("Alice Example" to "+15550001", "Bob Stone" to "+15550002", "Carol Jones" to "+15550003")
            .map { (name, number) -> mapOf(Phone.DISPLAY_NAME to name, Phone.NUMBER to number) }
    }

    // The router states MainActivity holds, and the screens it shows for them.
    private val screen = mutableStateOf("messages")
    private val threadId = mutableStateOf(0L)
    private val address = mutableStateOf("")
    private val name = mutableStateOf("")
    /**
     * Tests poll this list to know when the messages screen has reloaded its threads.
     */
    private val conversations = mutableStateOf(emptyList<SmsRepository.SmsConversation>())
    private val loading = mutableStateOf(false)
    /**
     * show() waits on this before looking for rows.
     */
    private val loadedOnce = mutableStateOf(false)

    @Before
    fun setUp() {
        // One timestamp for all seeded rows fixes their order: hoursAgo 3 gives now - 10,800,000
        // ms, the oldest of the three.
        val now = System.currentTimeMillis()
        fun received(from: String, body: String, hoursAgo: Int, read: Int) =
            mapOf(Sms.ADDRESS to from, Sms.BODY to body, Sms.DATE to now - hoursAgo * 3_600_000L, Sms.TYPE to 1, Sms.READ to read)
        // The list is static and outlives a test, so rows appended by an earlier test are dropped
        // here.
        sms.clear()
        // Received rows (type 1): one read from +15550002 and two unread from +15550001, so that
        // thread should list first with 2 unread and the code as its latest body.
        sms += received("+15550002", "Lunch?", 3, 1)
        sms += received("+15550001", "Hi there", 2, 0)
        sms += received("+15550001", "Your code is 482913", 1, 0)
        // One provider class serves both authorities; query tells them apart by authority and
        // path.
        Robolectric.setupContentProvider(FakeProvider::class.java, "sms")
        Robolectric.setupContentProvider(FakeProvider::class.java, "com.android.contacts")
        shadowOf(ctx).grantPermissions(
            Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE
        )
    }

    /**
     * Composes the router once per test; later screen changes recompose it, since the compose rule
     * allows setContent only once.
     */
    private fun show(start: String) {
        screen.value = start
        // Navigation is plain state writes; the new-message callback fills thread id, address and
        // name before switching. An unknown screen name draws nothing.
        compose.setContent {
            when (screen.value) {
                "messages" -> MessagesScreen(screen, threadId, address, name, conversations, loading, loadedOnce)
                "conversation" -> ConversationScreen(compose.activity, threadId.value, address.value, { screen.value = "messages" }, name.value)
                "new_message" -> NewMessageScreen({ a, n -> threadId.value = SmsRepository.threadIdFor(a); address.value = a; name.value = n; screen.value = "conversation" }, { screen.value = "messages" })
                "sms_settings" -> SmsSettingsScreen { screen.value = "messages" }
            }
        }
        // Alice's thread is in every test's provider: the list is drawn once her row shows.
        if (start == "messages") until { loadedOnce.value && compose.onAllNodesWithText("Alice Example").fetchSemanticsNodes().isNotEmpty() }
    }

    // Work on Dispatchers.Main is posted to the paused main looper, which waitUntil alone does not run.
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /**
     * runOnIdle makes the switch on the UI thread once Compose is idle; callers still wait for the
     * new screen's content.
     */
    private fun go(to: String) = compose.runOnIdle { screen.value = to }
    /**
     * Collects all matching nodes so zero matches is not an error; the text must equal a node's
     * whole text.
     */
    private fun waitForText(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Throws when the text matches no node or several; a smaller value is higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * The address-less row added below is the oldest and read, so it changes neither order nor
     * unread count.
     */
    @Test
    fun inboxListsThreadsNewestFirstWithUnreadCount() {
        // A provider row with no address is passed over; the rows after it still come in.
        sms += mapOf(Sms.BODY to "No sender", Sms.DATE to System.currentTimeMillis() - 4 * 3_600_000L, Sms.TYPE to 1, Sms.READ to 1)
        show("messages")
        // The newest +15550001 message is one hour old against three for +15550002, so its row
        // must be above.
        assertTrue(top("Alice Example") < top("Bob Stone"))
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("Your code is 482913").assertExists()
    }

    @Test
    fun twoAvatarTapsDeleteTheThreadAndSyncKeepsItGone() {
        show("messages")
        compose.onNodeWithText("B").performClick()
        compose.onNodeWithContentDescription("Delete").performClick()
        until { conversations.value.size == 1 }
        compose.onNodeWithText("Bob Stone").assertDoesNotExist()
        // Re-reads the provider, which still holds the deleted sender's message because delete()
        // removes nothing.
        SmsLocalStore.syncFromSystem(ctx)
        assertEquals(listOf("+15550001"), SmsRepository.getConversations(ctx).map { it.address })
    }

    @Test
    fun openingAConversationShowsItsMessagesAndClearsUnread() {
        show("messages")
        compose.onNodeWithText("Alice Example").performClick()
        // Tapping a row fills the router states from that thread.
        assertEquals(listOf("conversation", "+15550001", "Alice Example"), listOf(screen.value, address.value, name.value))
        waitForText("Hi there")
        compose.onNodeWithText("Your code is 482913").assertExists()
        // A message that the system receives while the thread is open shows with the next poll.
        sms += mapOf(Sms.ADDRESS to "+15550001", Sms.BODY to "Are you there?", Sms.DATE to System.currentTimeMillis(), Sms.TYPE to 1, Sms.READ to 1)
        // Appended with the current time, it appears only if the open conversation queries again.
        waitForText("Are you there?")
        // update() changes nothing, so this zero cannot come from the provider's READ column.
        until { SmsRepository.getConversations(ctx).first().unreadCount == 0 }
        go("messages")
        until { conversations.value.first().unreadCount == 0 }
        compose.onNodeWithText("2").assertDoesNotExist()
    }

    @Test
    fun otpIsMaskedOnlyWhileBothProtectionsAreOn() {
        show("sms_settings")
        // Switches are addressed by position among toggleable nodes, so reordering the settings
        // screen changes what this test flips.
        compose.onAllNodes(isToggleable())[0].performClick()
        go("messages")
        // With only the first switch flipped the code still shows in full.
        waitForText("Your code is 482913")
        go("sms_settings")
        compose.onAllNodes(isToggleable())[1].performClick()
        go("messages")
        waitForText("Your code is ******")
        compose.onNodeWithText("Alice Example").performClick()
        waitForText("Hi there")
        compose.onNodeWithText("Your code is ******").assertExists()
        go("sms_settings")
        // Flipping the first switch back must unmask it.
        compose.onAllNodes(isToggleable())[0].performClick()
        go("messages")
        waitForText("Your code is 482913")
    }

    @Test
    fun newMessageFindsAContactByNameAndNumberAndSendsOnTheChosenSim() {
        // Ids 7 and 8 differ from slots 0 and 1, so the asserts can tell an id from a slot.
        fun sim(id: Int, slot: Int, label: String) =
            SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setDisplayName(label).buildSubscriptionInfo()
        shadowOf(ctx.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfoList(listOf(sim(7, 0, "Home"), sim(8, 1, "Work")))
        show("sms_settings")
        // Choosing the second SIM must store slot index 1.
        compose.onNodeWithText("SIM 2 · Work").performClick()
        assertEquals(1, HomeScreenConfig.getSelectedSimSlot(ctx))

        go("messages")
        compose.onNodeWithContentDescription("Add").performClick()
        assertEquals("new_message", screen.value)
        // Needs exactly one editable node on this screen; the same interaction is reused after
        // clearing.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("carol")
        waitForText("+15550003")
        field.performTextClearance()
        until { compose.onAllNodesWithText("Carol Jones").fetchSemanticsNodes().isEmpty() }
        field.performTextInput("5550003")
        waitForText("Carol Jones")
        compose.onNodeWithText("Carol Jones").performClick()
        // The conversation opens on the id threadIdFor derives from the address.
        assertEquals(listOf("conversation", "+15550003", SmsRepository.threadIdFor("+15550003")), listOf(screen.value, address.value, threadId.value))
        waitForText("No messages")

        compose.onNode(hasSetTextAction()).performTextInput("Hello Carol")
        compose.onNodeWithText("Send").performClick()
        waitForText("Hello Carol")
        val manager = compose.activity.getSystemService(SmsManager::class.java)!!
        // Robolectric keeps a separate SmsManager shadow per subscription id; the text must go out
        // on id 8, the slot 1 subscription.
        val sent = shadowOf(manager.createForSubscriptionId(8)).lastSentTextMessageParams
        assertEquals(listOf("+15550003", "Hello Carol"), listOf(sent.destinationAddress, sent.text))
        assertNull(shadowOf(manager.createForSubscriptionId(7)).lastSentTextMessageParams)
        // insert() drops everything, so this row comes from the app's own record of what it sent;
        // type 2 is Telephony's sent type.
        val thread = SmsRepository.getMessages(ctx, SmsRepository.threadIdFor("+15550003"))
        assertEquals(listOf("Hello Carol" to 2), thread.map { it.body to it.type })
    }

    @Test
    fun newMessageToAContactWithMessagesOpensTheirThread() {
        HomeScreenConfig.setLegalAccepted(ctx, true)
        HomeScreenConfig.setOnboardingDone(ctx)
        // Runs the real MainActivity rather than the router, so the choice goes through the app's
        // own navigation.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Messages").performClick()
            waitForText("Alice Example")
            compose.onNodeWithContentDescription("Add").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("alice")
            waitForText("+15550001")
            compose.onNodeWithText("Alice Example").performClick()
            // The chosen contact already has messages, so the old "Hi there" shows the existing
            // thread opened.
            waitForText("Hi there")
        }
    }
}
