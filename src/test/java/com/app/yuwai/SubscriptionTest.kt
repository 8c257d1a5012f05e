/*
 * Tests PurchaseManager's error and result states, the server entitlement check and the
 * consent-then-ad path, all held in process-wide objects. resetShared() runs before and after
 * every test so each starts signed out, unpaid and with no pending payment result or error; the
 * consent test also rewinds ConsentManager through reflection. Screens are composed straight into
 * the rule's ComponentActivity, whose instance also serves as the Activity for PurchaseManager and
 * ConsentManager calls.
 */
package com.app.yuwai

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.ads.AdLoader
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /** The managers and stand-ins are process-wide and Robolectric keeps them between tests. */
    @Before @After
    fun resetShared() {
        FirebaseAuth.getInstance().signOut()
        FirebaseFunctions.getInstance().activeSubscriptionForTest = false
        PremiumManager.updatePremium(false)
        PurchaseManager.paymentResult = null
        PurchaseManager.clearError()
    }

    @Test
    fun purchaseWithoutPlayBillingShowsErrorAndStaysUnpaid() {
        PurchaseManager.init(compose.activity)
        // Runs what init posted to the main looper before the screen is composed.
        shadowOf(Looper.getMainLooper()).idle()
        compose.setContent { PlansScreen(onBack = {}) }

        compose.onNodeWithText("Subscribe").performClick()
        // The tap must end in this error under Robolectric, and premium must stay off.
        compose.onNodeWithText("Google Play billing is not available on this device.").assertIsDisplayed()
        assertFalse(PremiumManager.isPremium)

        compose.onNodeWithText("Dismiss").performClick()
        // Dismiss must clear the error.
        compose.onNodeWithText("Google Play billing is not available on this device.").assertDoesNotExist()
    }

    @Test
    fun paymentResultSheetShowsEachResultAndOkClearsIt() {
        // As MainActivity shows it.
        compose.setContent {
            PurchaseManager.paymentResult?.let { PaymentResultSheet(it, onDismiss = { PurchaseManager.paymentResult = null }) }
        }
        // Each pass sets a result on the UI thread, expects its title, taps Ok and checks that
        // onDismiss cleared both the result and the sheet.
        for ((result, title) in listOf(PaymentResult.Success to "Payment successful", PaymentResult.Cancelled to "Payment cancelled")) {
            compose.runOnIdle { PurchaseManager.paymentResult = result }
            compose.onNodeWithText(title).assertIsDisplayed()
            compose.onNodeWithText("Ok").performClick()
            compose.waitForIdle()
            assertNull(PurchaseManager.paymentResult)
            compose.onNodeWithText(title).assertDoesNotExist()
        }
    }

    @Test
    fun serverEntitlementNeedsSignedInUser() = runBlocking {
        FirebaseFunctions.getInstance().activeSubscriptionForTest = true
        // Restore must fail with no signed-in user even though the server would report an active
        // subscription.
        assertFalse(PurchaseManager.restoreSubscription())
        assertFalse(PremiumManager.isPremium)

        FirebaseAuth.getInstance().signInForTest("uid-1", "user@example.com")
        // Once signed in, the same server answer turns premium on.
        assertTrue(PurchaseManager.checkEntitlementFromServer())
        assertTrue(PremiumManager.isPremium)
    }

    @Test
    fun queuedConsentCallbackRunsOnceThenNativeAdShowsOnlyWhenFilled() {
        resetConsent()
        var runs = 0
        // Registered before consent is resolved, so it is held rather than run.
        ConsentManager.onConsentResolved { runs++ }
        assertEquals(0, runs)
        ConsentManager.ensureConsent(compose.activity)
        shadowOf(Looper.getMainLooper()).idle()
        // A second ensureConsent after consent has resolved must not run the held callback again.
        ConsentManager.ensureConsent(compose.activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runs)

        // Consent allows ads now: the first load finds no fill, the second gets the test's ad.
        var load by mutableIntStateOf(0)
        // key(load) discards and recreates HomeNativeAd whenever load changes, so each increment
        // starts a fresh ad load.
        compose.setContent { key(load) { HomeNativeAd() } }
        compose.waitForIdle()
        // With no ad provided, the first load has nothing to show.
        compose.onNodeWithText("Ad").assertDoesNotExist()

        AdLoader.provideNativeAdForTest("Calm Focus app", "Stay on task", "Install")
        // The ad is provided first, so the reload picks it up.
        compose.runOnIdle { load++ }
        compose.onNodeWithText("Calm Focus app").assertIsDisplayed()
        compose.onNodeWithText("Install").assertIsDisplayed()
    }

    /** Puts ConsentManager back to a fresh start (consent not yet resolved), as on a first launch. */
    @Suppress("UNCHECKED_CAST")
    private fun resetConsent() {
        // Clears the consent SDK's stored answer.
        UserMessagingPlatform.getConsentInformation(compose.activity).reset()
        // Kotlin keeps a delegated property's state in a field with the $delegate suffix; both
        // reflective names must match ConsentManager's private properties, or these lookups throw
        // NoSuchFieldException.
        ConsentManager::class.java.getDeclaredField("canRequestAds\$delegate").run {
            isAccessible = true
            (get(null) as MutableState<Boolean>).value = false
        }
        // Clears the running flag too, as on a first launch.
        ConsentManager::class.java.getDeclaredField("flowRunning").run {
            isAccessible = true
            setBoolean(null, false)
        }
    }
}
