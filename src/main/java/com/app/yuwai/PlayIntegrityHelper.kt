package com.app.yuwai

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Asks Play Integrity for a token bound to a nonce. The token is not sent anywhere, so a pass
 * only means a token was obtained.
 */
object PlayIntegrityHelper {
    /** Calls back exactly once: (true, null) with a token, (false, message) on any failure. */
    fun requestIntegrityVerdict(context: Context, nonce: String, callback: (Boolean, String?) -> Unit) {
        val done = AtomicBoolean(false)
        val finish = { ok: Boolean, msg: String? -> if (done.compareAndSet(false, true)) callback(ok, msg) }
        try {
            IntegrityManagerFactory.create(context.applicationContext)
                .requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build())
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) finish(true, null)
                    else finish(false, task.exception?.message ?: "Integrity request cancelled")
                }
        } catch (e: Exception) {
            finish(false, e.message ?: e.javaClass.simpleName)
        }
    }
}
