package com.app.yuwai

import android.app.Application

/** Runs the one-time setup that AdConfig, ConsentManager and PurchaseManager ask for before any other call. */
class YuwaiApplication : Application() {
    /**
     * onCreate runs before any activity, service or receiver of the process, so this setup always
     * comes first.
     */
    override fun onCreate() {
        super.onCreate()
        AdConfig.init(this)
        ConsentManager.init(this)
        PurchaseManager.init(this)
        SessionLock.init(this)
        HomeScreenConfig.maybeAutoClearNotifications(this)
    }
}
