/*
 * Handles the shortcut intents that turn the DM lock and the Shortcut control setting on or off,
 * and has no screen of its own. onCreate reads the requested action from the intent extra. Turning
 * the lock on is applied at once, but only when a PIN is stored. Turning the lock off, or changing
 * Shortcut control, first goes through an authentication prompt. A successful prompt writes the
 * new setting to HomeScreenConfig and asks OverlayNotificationService to redraw its notification,
 * so the notification button matches the new lock state.
 */
package com.app.yuwai

import android.os.Bundle
import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat
import unnamed.AuthCallback
import unnamed.AuthPrompt
import unnamed.AuthResult
import unnamed.BaseActivity
import unnamed.PromptInfoBuilder

class OverlayLockShortcutActivity : BaseActivity() {

    /**
     * The notification service sends ENABLE_LOCK or DISABLE_LOCK under EXTRA_ACTION, so these
     * strings must stay in step with that sender.
     */
    companion object {
        const val EXTRA_ACTION = "shortcut_action"
        const val ACTION_ENABLE_LOCK = "enable_lock"
        const val ACTION_DISABLE_LOCK = "disable_lock"
        const val ACTION_ENABLE_SHORTCUT = "enable_shortcut"
        const val ACTION_DISABLE_SHORTCUT = "disable_shortcut"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or a missing extra closes the activity, and the return stops onCreate
        // from running the when below.
        val action = intent?.getStringExtra(EXTRA_ACTION) ?: run {
            finish()
            return
        }
        when (action) {
            ACTION_ENABLE_LOCK -> {
                // Without a stored PIN the request is dropped and the activity just finishes,
                // leaving the lock setting unchanged.
                if (HomeScreenConfig.hasInstagramPin(this)) {
                    HomeScreenConfig.setInstagramLockEnabled(this, true)
                    InstagramOverlayManager.resetSession()
                    refreshNotification()
                }
                finish()
            }
            ACTION_DISABLE_LOCK -> {
                // Turning the lock off is refused, and the lock stays on, when Shortcut control
                // has been turned off or when no authenticator is available.
                if (!HomeScreenConfig.isShortcutControlEnabled(this) || !canAuthenticate()) {
                    finish()
                } else showBiometric(action)
            }
            ACTION_ENABLE_SHORTCUT,
            ACTION_DISABLE_SHORTCUT -> {
                // Changing Shortcut control only needs an available authenticator, whatever its
                // current value.
                if (!canAuthenticate()) finish() else showBiometric(action)
            }
            else -> finish()
        }
    }

    private fun canAuthenticate(): Boolean {
        // Biometric or device credential authenticators.
        val authenticators = 33023
        val biometricManager = BiometricManager.from(this)

        // Only a status of 0 counts as usable; any other status makes the caller finish without
        // showing a prompt.
        return biometricManager.canAuthenticate(authenticators) == 0
    }

    private fun showBiometric(action: String) {
        // The main executor runs the prompt callbacks on the UI thread, where finish() and the
        // settings writes take place.
        val executor = ContextCompat.getMainExecutor(this)

        val biometricPrompt = AuthPrompt(
            this,
            executor,
            object : AuthCallback() {
                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence,
                ) {
                    // Any reported error closes the activity without changing a setting.
                    finish()
                }

                override fun onAuthenticationSucceeded(
                    result: AuthResult,
                ) {
                    // ENABLE_LOCK never reaches this point, because onCreate applies it without a
                    // prompt.
                    when (action) {
                        ACTION_DISABLE_LOCK -> {
                            HomeScreenConfig.setInstagramLockEnabled(
                                this@OverlayLockShortcutActivity,
                                false,
                            )
                            refreshNotification()
                        }

                        ACTION_ENABLE_SHORTCUT -> {
                            HomeScreenConfig.setShortcutControlEnabled(
                                this@OverlayLockShortcutActivity,
                                true,
                            )
                            refreshNotification()
                        }

                        ACTION_DISABLE_SHORTCUT -> {
                            HomeScreenConfig.setShortcutControlEnabled(
                                this@OverlayLockShortcutActivity,
                                false,
                            )
                            refreshNotification()
                        }
                    }
                    // The activity finishes after every successful prompt, whichever action was
                    // applied.
                    finish()
                }
            }
        )

        val promptInfo = PromptInfoBuilder(0)
        promptInfo.title = "Verify identity"
        // ENABLE_SHORTCUT falls into the final else branch.
        promptInfo.subtitle =
            if (action == ACTION_DISABLE_LOCK) {
                "Confirm to turn off the DM lock"
            } else if (action == ACTION_DISABLE_SHORTCUT) {
                "Confirm to turn off Shortcut control"
            } else {
                "Confirm to enable Shortcut control"
            }
        // This is the same authenticator value that canAuthenticate checks, so the prompt accepts
        // exactly what was confirmed as available.
        promptInfo.allowedAuthenticators = 33023

        biometricPrompt.authenticate(promptInfo.build())
    }

    private fun refreshNotification() {
        // update rebuilds the notification if the service is running; otherwise it starts or stops
        // the service according to the current settings.
        OverlayNotificationService.update(this)
    }
}
