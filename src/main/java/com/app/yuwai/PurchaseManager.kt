/*
 * Sells and tracks two subscription products through the Play Billing client and Firebase callable
 * functions, and exposes every result as Compose state that the UI can observe. init must run
 * first: it builds the client around purchaseUpdateListener and connects. A successful connection
 * fires queryProduct, which fills availablePlans, and queryExistingPurchases, which picks up any
 * active purchase. Purchases started by purchaseWithPlan come back through the listener, which
 * acknowledges them and sends their tokens to the server; only the server's active flag, or a
 * failed call, changes isSubscribed and the premium flag. Failures become user-facing strings in
 * errorMessage or a false return, not exceptions.
 */
package com.app.yuwai

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await

/**
 * As an object, all of this state is process-wide, so every screen that observes these fields sees
 * the same values.
 */
object PurchaseManager {

    private const val MONTHLY_ID = "yuwai_monthly_premium"
    private const val YEARLY_ID = "yuwai_yearly_premium"

    /**
     * Each property is backed by mutableStateOf, so composables that read it recompose when
     * billing or Firebase callbacks write a new value.
     */
    var isSubscribed by mutableStateOf(false)
    var isLoading by mutableStateOf(false)
    var productDetails by mutableStateOf<ProductDetails?>(null)
    var paymentResult by mutableStateOf<PaymentResult?>(null)
    var errorMessage by mutableStateOf<String?>(null)
    var billingReady by mutableStateOf(false)
    var availablePlans by mutableStateOf<List<SubscriptionPlan>>(emptyList())

    /**
     * Both are lateinit, so any method that reaches them before init has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var appContext: Context
    private val functions: FirebaseFunctions = FirebaseFunctions.getInstance()

    fun init(context: Context) {
        // Keeps the application context so the singleton does not hold on to the caller's
        // Activity.
        appContext = context.applicationContext
        billingClient = BillingClient.newBuilder(appContext)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()
        // Connecting is asynchronous, so billingReady stays false until onBillingSetupFinished
        // reports OK.
        connectBilling()
    }

    private fun connectBilling() {
        billingClient.startConnection(object : BillingClientStateListener {
            // Nothing reconnects here, and connectBilling runs only from init, so purchases are
            // refused until init is called again.
            override fun onBillingServiceDisconnected() {
                billingReady = false
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingReady = true
                    // Both queries are asynchronous and run side by side, and neither waits for
                    // the other.
                    queryProduct()
                    queryExistingPurchases()
                } else {
                    billingReady = false
                }
            }
        })
    }

    fun purchase(activity: Activity) {
        purchaseWithPlan(activity, availablePlans.firstOrNull())
    }

    /**
     * Checks run in order: readiness first, then an explicit plan launches at once. With no plan,
     * products are fetched again and the first entry of availablePlans is used, which is a monthly
     * plan when one exists because of the sort in queryProduct.
     */
    fun purchaseWithPlan(activity: Activity, plan: SubscriptionPlan?) {
        errorMessage = null
        // Clears any loading flag left on by an earlier attempt, since this path never reaches the
        // billing flow.
        if (!billingReady) {
            isLoading = false
            errorMessage = "Google Play billing is not available on this device."
            return
        }

        if (plan != null) {
            launchBillingFlow(activity, plan.productDetails, plan.offerToken)
            return
        }

        isLoading = true
        queryProduct { success ->
            isLoading = false
            if (!success) {
                errorMessage = "Subscription product not found. Make sure products exist and the app is uploaded."
                return@queryProduct
            }

            val product = availablePlans.firstOrNull()
            if (product != null) {
                launchBillingFlow(activity, product.productDetails, product.offerToken)
            } else {
                errorMessage = "Subscription product not found in Google Play Console."
            }
        }
    }

    /**
     * Hex-encodes the SHA-256 digest two lowercase digits per byte, so the result is always 64
     * characters; for example, byte 0x0A becomes "0a".
     */
    private fun hashUid(uid: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(uid.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun launchBillingFlow(
        activity: Activity,
        details: ProductDetails,
        offerToken: String
    ) {
        // isLoading stays true until purchaseUpdateListener reports the outcome, unless the launch
        // fails below.
        isLoading = true
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        val obfuscatedId = uid?.let { hashUid(it) }

        val productDetailsParams = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(offerToken)
                .build()
        )

        val flowParamsBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParams)

        // A signed-out user gets no hashed account identifier, but the flow still launches.
        if (obfuscatedId != null) {
            flowParamsBuilder.setObfuscatedAccountId(obfuscatedId)
        }

        val flowParams = flowParamsBuilder.build()
        // This returns as soon as the billing UI starts; the purchase outcome arrives later in
        // purchaseUpdateListener.
        val flowResult = billingClient.launchBillingFlow(activity, flowParams)
        if (flowResult.responseCode != BillingClient.BillingResponseCode.OK) {
            isLoading = false
            errorMessage = "Unable to start payment. Please try again."
        }
    }

    /**
     * Receives the outcome of every billing flow. On OK with a non-empty list, each PURCHASED item
     * is acknowledged if needed and sent for server verification, and items in other states such
     * as PENDING are skipped. OK with a null or empty list falls into the else branch and ends in
     * the generic "Purchase failed" message.
     */
    private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged) {
                        acknowledgePurchase(purchase)
                    }
                    // Verify server-side before granting entitlement
                    verifyPurchaseOnServer(purchase)
                    // This is set as soon as verification is dispatched; isSubscribed changes only
                    // once the server answers, in onVerifyResult or onVerifyFailure.
                    paymentResult = PaymentResult.Success
                }
            }
            isLoading = false
        } else {
            isLoading = false
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    paymentResult = PaymentResult.Cancelled
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    // The store already holds this subscription, so the existing purchase is
                    // looked up and verified instead of an error being shown.
                    queryExistingPurchases()
                }
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                    errorMessage = "Billing is not available on this device."
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    errorMessage = "Billing service disconnected. Please try again."
                }
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                    errorMessage = "Billing service is unavailable. Please try again."
                }
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                    errorMessage = "Payment configuration error. Please try again later."
                }
                else -> {
                    errorMessage = "Purchase failed. Please try again."
                }
            }
        }
    }

    /**
     * The default no-op callback lets connectBilling call this without handling the result.
     */
    private fun queryProduct(onResult: (Boolean) -> Unit = {}) {
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(MONTHLY_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(YEARLY_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { result, queryResult ->
            val detailsList = queryResult.productDetailsList
            // The call needs both OK and a non-empty list. Otherwise it reports false and leaves
            // any earlier availablePlans untouched.
            if (result.responseCode == BillingClient.BillingResponseCode.OK && detailsList.isNotEmpty()) {
                val plans = mutableListOf<SubscriptionPlan>()
                for (details in detailsList) {
                    val isYearly = details.productId == YEARLY_ID
                    // Each offer of a product becomes one plan, and a product whose offer list is
                    // null adds none.
                    for (offer in details.subscriptionOfferDetails ?: emptyList()) {
                        // The last pricing phase is used, which in Play's ordering is the
                        // recurring price after any intro phase; offers with no phases are
                        // skipped.
                        val phase = offer.pricingPhases.pricingPhaseList.lastOrNull() ?: continue
                        // The price has every ".00" removed, so "$4.00" becomes "$4" while "$4.99"
                        // stays as it is.
                        plans.add(
                            SubscriptionPlan(
                                offerToken = offer.offerToken,
                                price = phase.formattedPrice.replace(".00", ""),
                                period = if (isYearly) "year" else "month",
                                isYearly = isYearly,
                                productDetails = details
                            )
                        )
                    }
                }
                // Sorting on a Boolean puts false first, so monthly plans come before yearly ones,
                // and the sort is stable within each group.
                availablePlans = plans.sortedBy { it.isYearly }
                // This holds whichever product the store listed first, not a particular ID.
                productDetails = detailsList.firstOrNull()
                onResult(true)
            } else {
                onResult(false)
            }
        }
    }

    fun clearError() {
        errorMessage = null
    }

    private fun queryExistingPurchases() {
        val queryParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        // Only the first PURCHASED subscription counts, and pending ones are ignored. With none,
        // subscription and premium are cleared locally without asking the server.
        billingClient.queryPurchasesAsync(queryParams) { billingResult, purchases ->
            val activePurchase = purchases.firstOrNull {
                it.purchaseState == Purchase.PurchaseState.PURCHASED
            }
            if (activePurchase != null) {
                if (!activePurchase.isAcknowledged) {
                    acknowledgePurchase(activePurchase)
                }
                // The purchase goes through the integrity request before its server check.
                verifyIntegrityThenPurchase(activePurchase)
            } else {
                isSubscribed = false
                PremiumManager.updatePremium(false)
            }
            isLoading = false
        }
    }

    /**
     * Returns false at once when no user is signed in, and false on any exception from the
     * integrity wait or the callable. Only a Boolean true under "active" in a map reply counts as
     * subscribed.
     */
    suspend fun restoreSubscription(): Boolean {
        if (FirebaseAuth.getInstance().currentUser == null) return false
        return try {
            // Verify device integrity via Play Integrity before restoring
            val nonce = java.util.UUID.randomUUID().toString()
            // Suspends until the helper's callback resumes it; if that callback never fires, the
            // coroutine stays suspended until cancelled.
            val integrityOk = suspendCancellableCoroutine<Boolean> { cont ->
                PlayIntegrityHelper.requestIntegrityVerdict(appContext, nonce) { ok, err ->
                    if (!ok) Log.w("PurchaseManager", "Play Integrity check failed during restore: $err")
                    cont.resume(ok)
                }
            }
            val data = functions.getHttpsCallable("restoreSubscription").call().await()
            val result = data.data as? Map<*, *>
            val active = result?.get("active") as? Boolean ?: false
            isSubscribed = active
            PremiumManager.updatePremium(active)
            // Marked as synced after any successful reply, even when active is false.
            PremiumManager.markEntitlementSynced(true)
            active
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Verify Play Integrity verdict before sending a purchase token to the server.
     * If integrity fails, still attempts server verification.
     */
    private fun verifyIntegrityThenPurchase(purchase: Purchase) {
        // A fresh random UUID serves as the nonce for every request.
        val nonce = java.util.UUID.randomUUID().toString()
        PlayIntegrityHelper.requestIntegrityVerdict(appContext, nonce) { passed, error ->
            if (!passed) {
                // Integrity failed: log it and still verify with the server.
                Log.w("PurchaseManager", "Play Integrity check failed: $error. Proceeding with server verification.")
            }
            verifyPurchaseOnServer(purchase)
        }
    }

    /**
     * Returns without changing state when the purchase lists no product or nobody is signed in.
     * Only the first product ID is sent along with the token.
     */
    private fun verifyPurchaseOnServer(purchase: Purchase) {
        val productId = purchase.products.firstOrNull() ?: return
        if (FirebaseAuth.getInstance().currentUser == null) return

        val data = hashMapOf(
            "purchaseToken" to purchase.purchaseToken,
            "productId" to productId
        )

        // The Task listeners hand the reply to onVerifyResult or onVerifyFailure.
        functions.getHttpsCallable("verifyPurchase")
            .call(data)
            .addOnSuccessListener { result -> onVerifyResult(result) }
            .addOnFailureListener { onVerifyFailure(it) }
    }

    private fun onVerifyResult(result: HttpsCallableResult) {
        val data = result.data as? Map<*, *>
        // For example, {"active": true} gives true, while {"active": "true"} or a missing key
        // gives false because the safe cast yields null.
        val active = data?.get("active") as? Boolean ?: false
        isSubscribed = active
        PremiumManager.updatePremium(active)
        PremiumManager.markEntitlementSynced(true)
    }

    /**
     * Any failed call revokes premium locally, but unlike onVerifyResult it does not mark the
     * entitlement as synced.
     */
    private fun onVerifyFailure(@Suppress("UNUSED_PARAMETER") e: Exception) {
        isSubscribed = false
        PremiumManager.updatePremium(false)
    }

    /**
     * Ask the server for the current entitlement status.
     */
    suspend fun checkEntitlementFromServer(): Boolean {
        // Handles the reply the same way as restoreSubscription, but calls checkEntitlement with
        // no integrity step; on an exception it returns false and leaves state unchanged.
        if (FirebaseAuth.getInstance().currentUser == null) return false
        return try {
            val data = functions.getHttpsCallable("checkEntitlement")
                .call()
                .await()
            val result = data.data as? Map<*, *>
            val active = result?.get("active") as? Boolean ?: false
            isSubscribed = active
            PremiumManager.updatePremium(active)
            PremiumManager.markEntitlementSynced(true)
            active
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Opens the Play subscriptions page in whatever app handles the VIEW intent for that URL.
     */
    fun openSubscriptionManagement(context: Context) {
        val url = android.net.Uri.parse(
            "https://play.google.com/store/account/subscriptions"
        )
        context.startActivity(
            Intent(Intent.ACTION_VIEW, url)
        )
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // The empty callback discards the result, and callers go straight on to verification
        // without waiting for it.
        billingClient.acknowledgePurchase(acknowledgeParams) { }
    }
}
