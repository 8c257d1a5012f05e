package com.app.yuwai

import com.android.billingclient.api.ProductDetails

/** One offer of the monthly or yearly subscription, as PurchaseManager builds it. */
data class SubscriptionPlan(
    val offerToken: String,
    val price: String,
    val period: String,
    val isYearly: Boolean,
    val productDetails: ProductDetails
)
