package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity

/** A no-argument action; classes implement it with `override fun invoke()`. */
typealias ActionCallback = () -> Unit

/** A one-argument callback returning R. */
typealias ResultCallback<P, R> = (P) -> R

/** FragmentActivity, so the activity can host a BiometricPrompt. */
typealias BaseActivity = FragmentActivity

typealias AuthPrompt = BiometricPrompt
typealias AuthCallback = BiometricPrompt.AuthenticationCallback
typealias AuthResult = BiometricPrompt.AuthenticationResult

/**
 * Settable prompt fields; build() hands them to BiometricPrompt.PromptInfo.Builder. With
 * DEVICE_CREDENTIAL allowed, no negative button is set. [kind] has no effect.
 */
class PromptInfoBuilder(@Suppress("UNUSED_PARAMETER") kind: Int) {
    /**
     * build() fails on an empty title, so callers must set one first.
     */
    var title: CharSequence = ""
    var subtitle: CharSequence? = null
    /**
     * PromptInfo.Builder rejects a prompt that has neither negative button text nor
     * DEVICE_CREDENTIAL. build() never sets that text, so callers must add DEVICE_CREDENTIAL.
     */
    var allowedAuthenticators: Int = BiometricManager.Authenticators.BIOMETRIC_WEAK

    fun build(): BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(allowedAuthenticators)
            .build()
}

/**
 * Collects a notification's fields as written by the caller (icon and flags on [notification],
 * title, text, silent, actions) and hands them to NotificationCompat.Builder in build().
 */
class NotificationBuilder(context: Context, channelId: String) {
    private val compat = NotificationCompat.Builder(context, channelId)

    /** Holds the small icon and the flags until build(). */
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var silent: Boolean = false

    fun setFlag(mask: Int, value: Boolean) {
        // Only the bits in mask change. For example, flags 0x22 with setFlag(0x2, false) gives
        // 0x20.
        notification.flags = if (value) notification.flags or mask else notification.flags and mask.inv()
    }

    fun addAction(icon: Int, title: CharSequence, intent: PendingIntent) {
        compat.addAction(icon, title, intent)
    }

    @Suppress("DEPRECATION")
    fun build(): Notification {
        // notification.icon is passed as the small-icon resource id, so it must be set before
        // build().
        val built = compat.setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSilent(silent)
            .setOngoing(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
            .build()
        // OR-ing afterwards keeps every caller flag, including those the builder has no setter
        // for. Flags the builder set are never cleared here.
        built.flags = built.flags or notification.flags
        return built
    }

    companion object {
        /**
         * 5 × 1024 = 5120 characters. Null or shorter text passes through unchanged.
         */
        private const val MAX_CHARSEQUENCE_LENGTH = 5 * 1024

        /** Cuts text to the 5120 characters NotificationCompat allows. */
        fun limitLength(cs: CharSequence?): CharSequence? =
            if (cs != null && cs.length > MAX_CHARSEQUENCE_LENGTH) cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH) else cs
    }
}
