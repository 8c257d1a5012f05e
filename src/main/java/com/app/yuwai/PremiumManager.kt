package com.app.yuwai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The app-wide Plus flag that gates paid features. Only PurchaseManager sets it, from the Play
 * Billing purchase check and the server's verdict; it starts false on every launch.
 */
object PremiumManager {
    var isPremium by mutableStateOf(false)
        private set

    /** True once the server has answered about the entitlement this session. */
    var isEntitlementSynced by mutableStateOf(false)
        private set

    fun updatePremium(isPremium: Boolean) {
        this.isPremium = isPremium
    }

    fun markEntitlementSynced(synced: Boolean) {
        isEntitlementSynced = synced
    }
}
