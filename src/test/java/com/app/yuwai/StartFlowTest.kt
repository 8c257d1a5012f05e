/*
 * Drives MainActivity from launch under Robolectric through first-run legal, sign-in and setup
 * steps, a later launch that skips them, Google sign-in failure and success, Plus status across
 * sign-in and sign-out, back navigation from sub-screens, the offline notice and three
 * account-deletion outcomes. Tests set the Firebase and Google sign-in singletons through their
 * test hooks before launching, and signOut() puts those hooks and the premium flag back after
 * every test. Most tests launch through launchMain(), which marks legal and onboarding done;
 * shown() idles the main looper before each lookup so posted callbacks have run.
 */
package com.app.yuwai

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    /**
     * No activity of its own: each test launches MainActivity through ActivityScenario and the
     * rule reads what it composes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs after every test, failed ones included, so no signed-in user, subscription answer,
     * forced deletion failure or premium flag carries into the next test.
     */
    @After fun signOut() {
        FirebaseAuth.getInstance().signOut()
        FirebaseFunctions.getInstance().activeSubscriptionForTest = false
        FirebaseFirestore.getInstance().deleteFailureForTest = null
        PremiumManager.updatePremium(false)
    }

    // Callbacks posted to the paused main looper run only when it is idled.
    private fun shown(text: String): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The Google sign-in page answers OK (the stand-in then uses the account a test provided, if any). */
    private fun answerGoogleSignIn(scenario: ActivityScenario<MainActivity>) = scenario.onActivity {
        // Takes the pending for-result launch made by the sign-in tap, so each tap needs exactly
        // one answer.
        val request = shadowOf(it).nextStartedActivityForResult
        // Delivers RESULT_OK with an empty intent to the activity's result handler.
        shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent())
    }

    /**
     * Sets the two flags the first-run flow stores, so the launch opens on the main screens.
     */
    private fun launchMain(): ActivityScenario<MainActivity> {
        HomeScreenConfig.setLegalAccepted(ctx, true)
        HomeScreenConfig.setOnboardingDone(ctx)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun firstRunGoesLegalSignInSetupHomeAndLaterStartsOpenHome() {
        // No flags are set, so this launch starts at the welcome page.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Continue").assertIsEnabled().performClick()
            // Terms, Privacy and Permissions each need their tick before the button works.
            listOf("I accept Terms", "I accept the", "I understand").forEachIndexed { i, tick ->
                val button = compose.onNodeWithText(if (i < 2) "Continue" else "Accept")
                // An interaction finds its node again on every call, so the same lookup follows
                // each page's button in turn: Continue on the first two, Accept on the third.
                button.assertIsNotEnabled()
                compose.onNodeWithText(tick, substring = true).performClick()
                button.assertIsEnabled().performClick()
            }
            assertTrue(HomeScreenConfig.isLegalAccepted(ctx))
            // Skipping sign-in must leave the user logged out yet still move on to setup.
            compose.onNodeWithText("I'll do this later").performClick()
            assertFalse(HomeScreenConfig.isLoggedIn(ctx))
            compose.onNodeWithText("Complete Setup").assertExists()
            compose.onNodeWithText("Start").performClick()
            assertTrue(HomeScreenConfig.isOnboardingDone(ctx))
            compose.onNodeWithText("Select Apps").assertExists()
        }
        // A second launch in the same test reads the stored flags and goes straight to the home
        // screen.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            assertTrue(shown("Select Apps"))
            assertFalse(shown("Continue") || shown("I'll do this later") || shown("Complete Setup"))
            // The main screens ask for what the re-posted notifications need (API 33+).
            scenario.onActivity {
                // lastRequestedPermission holds only the newest request, so the notification
                // permission must be part of it.
                assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions)
            }
        }
    }

    @Test fun failedSignInShowsWhyAndStaysThenSignInStoresTheUser() {
        // Only legal is accepted, so the flow opens at the sign-in step.
        HomeScreenConfig.setLegalAccepted(ctx, true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The Google page answers; with no account given the stand-in reports a network error.
            val answer = {
                compose.onNodeWithText("Sign in with").performClick()
                answerGoogleSignIn(scenario)
                compose.waitUntil(5_000) { shown("Network error") || shown("Complete Setup") }
            }
            // Either outcome ends the wait, so a wrong result shows up in the asserts below rather
            // than as a timeout.
            answer()
            // The error shows and the sign-in button stays for a retry.
            assertTrue(shown("Network error") && shown("Sign in with"))
            assertFalse(HomeScreenConfig.isLoggedIn(ctx))
            // With an account given, the same tap and answer now sign in.
            GoogleSignIn.provideAccountForTest("bob@example.com", "Bob")
            answer()
            assertTrue(shown("Complete Setup"))
            assertTrue(HomeScreenConfig.isLoggedIn(ctx))
            assertEquals("bob@example.com", HomeScreenConfig.getUserEmail(ctx))
        }
    }

    @Test fun signInFromSettingsChecksPlusAndSignOutDropsIt() {
        // The server reports an active subscription, so signing in from Settings must turn Plus
        // on.
        FirebaseFunctions.getInstance().activeSubscriptionForTest = true
        GoogleSignIn.provideAccountForTest("bob@example.com", "Bob")
        launchMain().use { scenario ->
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Sign in with").performClick()
            answerGoogleSignIn(scenario)
            // Plus appears only after the entitlement check finishes, hence the wait.
            compose.waitUntil(5_000) { shown("Yuwai Plus is active") }
            compose.onNodeWithText("Sign out").performClick()
            // Signing out must drop Plus at once on Settings and make Home offer the upgrade
            // again.
            assertTrue(shown("Not signed in"))
            assertFalse(shown("Yuwai Plus is active"))
            compose.onNodeWithText("Home").performClick()
            assertTrue(shown("Upgrade"))
        }
    }

    @Test fun subScreensGoBackWhereTheyWereOpened() {
        launchMain().use {
            compose.onNodeWithText("Settings").performClick()
            assertFalse(shown("View to Direct"))
            for (entry in listOf("SMS settings", "Privacy settings")) {
                // Scrolls the entry into view first, as it may sit below the visible part of
                // Settings.
                compose.onNodeWithText(entry).performScrollTo().performClick()
                compose.onNodeWithContentDescription("Back").performClick()
                // Back from each sub-screen must return to Settings, recognized by its Account
                // section.
                assertTrue(shown("Account"))
            }
            compose.onNodeWithText("Messages").performClick()
            // Opened here from the Messages screen's icon, so back must land on Messages instead.
            compose.onNodeWithContentDescription("SMS settings").performClick()
            compose.onNodeWithContentDescription("Back").performClick()
            assertTrue(shown("No conversations yet"))
        }
    }

    @Test fun offlineNoticeFollowsTheNetwork() {
        // Uses Robolectric's default active network; the !! fails the test if there is none.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        launchMain().use { scenario ->
            compose.waitForIdle()
            assertFalse(shown("No Internet Connection"))
            scenario.onActivity {
                // Marks the network inactive, then reports it lost to every registered callback on
                // the main thread.
                shadowOf(cm).setDefaultNetworkActive(false)
                shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
            }
            compose.waitForIdle()
            assertTrue(shown("No Internet Connection"))
            // The notice replaces the home content while offline.
            assertFalse(shown("Select Apps"))
            scenario.onActivity {
                // Restoring the network goes the same way through onAvailable.
                shadowOf(cm).setDefaultNetworkActive(true)
                shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
            }
            compose.waitForIdle()
            assertFalse(shown("No Internet Connection"))
            assertTrue(shown("Select Apps"))
        }
    }

    /** Opens Settings signed in locally as ann@example.com and confirms Delete Account. */
    private fun deleteAccount(block: () -> Unit) {
        // Signs in only locally; whether Firebase also has a user is set by each test.
        HomeScreenConfig.setLoggedIn(ctx, true)
        HomeScreenConfig.setUserInfo(ctx, "Ann", "ann@example.com", "", "u1")
        launchMain().use {
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("ann@example.com").assertExists()
            compose.onNodeWithText("Delete Account").performClick()
            compose.onNodeWithText("Delete Account?").assertExists()
            // Confirms the dialog; block then waits for and checks the outcome.
            compose.onNodeWithText("Delete").performClick()
            block()
        }
    }

    /**
     * With no Firebase user the test expects a local logout and a closed dialog.
     */
    @Test fun deleteWithNobodySignedInLogsOutLocallyAndClosesTheDialog() = deleteAccount {
        compose.waitUntil(10_000) { shown("Not signed in") }
        assertFalse(HomeScreenConfig.isLoggedIn(ctx))
        compose.onNodeWithText("Delete Account?").assertDoesNotExist()
    }

    @Test fun deleteNeedingReauthShowsWhyAndKeepsTheDialog() {
        // recentLogin = false makes the deletion ask for a fresh sign-in.
        FirebaseAuth.getInstance().signInForTest("u1", "ann@example.com", recentLogin = false)
        deleteAccount {
            compose.waitUntil(10_000) { shown("please sign out and sign in again") }
            compose.onNodeWithText("Delete Account?").assertExists()
            // The dialog stays usable for another try, and both the local and Firebase sign-ins
            // remain.
            compose.onNodeWithText("Delete").assertIsEnabled()
            assertTrue(HomeScreenConfig.isLoggedIn(ctx))
            assertTrue(FirebaseAuth.getInstance().currentUser != null)
        }
    }

    @Test fun deleteWhoseDataStaysOnTheServerFailsAndKeepsTheAccount() {
        FirebaseAuth.getInstance().signInForTest("u1", "ann@example.com")
        // The server-side data deletion fails with a network error.
        FirebaseFirestore.getInstance().deleteFailureForTest = FirebaseNetworkException("offline")
        deleteAccount {
            // The failure is reported and the account is kept, locally and in Firebase.
            compose.waitUntil(10_000) { shown("Deletion failed") }
            compose.onNodeWithText("Delete Account?").assertExists()
            assertTrue(HomeScreenConfig.isLoggedIn(ctx))
            assertTrue(FirebaseAuth.getInstance().currentUser != null)
        }
    }
}
