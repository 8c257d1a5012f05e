package com.app.yuwai

import android.content.Context
import android.provider.Telephony

/** Recognises SMS apps, whose notifications the privacy filter never touches. */
object SmsConstants {
    /**
     * These packages count as SMS apps even when a different app is the default.
     */
    private val SMS_PACKAGES = setOf(
        "com.google.android.apps.messaging", // Google Messages
        "com.android.mms",                    // AOSP / many OEM builds
        "com.android.messaging",              // AOSP Messaging
        "com.samsung.android.messaging",      // Samsung Messages
    )

    /** True for the known system SMS apps and, given a [context], the current default SMS app. */
    fun isSmsPackage(packageName: String, context: Context? = null): Boolean =
        packageName in SMS_PACKAGES ||
            (context != null && packageName == Telephony.Sms.getDefaultSmsPackage(context))
}
