// Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions), which is not
// served here. Only the members the app calls. The app's callables (verifyPurchase,
// restoreSubscription, checkEntitlement) answer {"active": false}: the backend knows no active
// subscription for this device.
// Test hook (only tests call it): FirebaseFunctions.getInstance().activeSubscriptionForTest = true
// makes them answer {"active": true}.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFunctions private constructor() {
    /** Test hook: the entitlement the callables report. */
    var activeSubscriptionForTest = false

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(this, name)

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = instance
    }
}

class HttpsCallableReference internal constructor(private val functions: FirebaseFunctions, val name: String) {
    fun call(): Task<HttpsCallableResult> = call(null)

    /**
     * Ignores data and name; real callables each run their own server code.
     */
    fun call(data: Any?): Task<HttpsCallableResult> =
        Tasks.forResult(HttpsCallableResult(mapOf("active" to functions.activeSubscriptionForTest)))
}

class HttpsCallableResult internal constructor(val data: Any?)
