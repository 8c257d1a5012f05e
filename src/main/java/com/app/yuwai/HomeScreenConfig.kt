/*
 * Keeps the app's persisted settings in one private SharedPreferences file, with typed getters and
 * setters that each open the file and read or write a single key with a fixed default. Two
 * independent PIN locks follow the same pattern. A setter stores a fresh PinCrypto salt and hash
 * and resets the failure state. A verifier checks a timed lockout, matches the PIN against the
 * salted hash or a legacy hashCode string, then updates a failure counter. Writes use apply(), so
 * the in-memory values change at once and later reads in the same process see them. Some values
 * are encoded by hand, such as DND slots as pipe-separated strings and drafts under a prefixed
 * key, and a date check clears NotificationStore once per local calendar day.
 */
package com.app.yuwai

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds settings and state for the home screen, stored in SharedPreferences.
 * PINs are stored as salted hashes; a legacy unsalted hash is re-stored
 * as a salted hash after a successful check.
 */
object HomeScreenConfig {

    /**
     * Every accessor opens this one file with MODE_PRIVATE. Changing the name starts from an empty
     * file and leaves all earlier values unread, and the same holds for renaming any key string
     * below.
     */
    private const val PREFS_NAME = "yuwai_homescreen"
    /**
     * setInstagramPin writes this as the lock type, and getInstagramLockType returns it when no
     * type is stored, so it is the only type value the shown code produces.
     */
    const val LOCK_TYPE_PIN = "pin"

    // ── PIN keys ────────────────────────────────────────────────────────
    private const val KEY_LOCK_PIN_HASH = "lock_pin_hash_v2"
    /**
     * The salt and salted hash are stored under separate keys and read together. verifyPin takes
     * the salted branch only when both are non-empty, so writing one without the other sends it to
     * the legacy path.
     */
    private const val KEY_LOCK_PIN_SALT    = "lock_pin_salt"
    /**
     * The _V2 key is distinct from the literal legacy key "instagram_pin_hash" read in
     * verifyInstagramPin, so old and new hashes can sit in the file at the same time.
     */
    private const val KEY_INSTAGRAM_PIN_HASH_V2 = "instagram_pin_hash_v2"
    private const val KEY_INSTAGRAM_PIN_SALT    = "instagram_pin_salt"

    // ── Non-PIN keys ────────────────────────────────────────────────────
    private const val KEY_LOCK_ENABLED         = "lock_enabled"
    private const val KEY_INSTAGRAM_LOCK_ENABLED  = "instagram_lock_enabled"
    private const val KEY_INSTAGRAM_LOCK_TYPE     = "instagram_lock_type"
    private const val KEY_SEEN_NOTIF_IDS          = "seen_notif_ids"
    private const val KEY_SELECTED_APPS           = "selected_apps"
    private const val KEY_SELECTED_SIM_SLOT       = "selected_sim_slot"
    private const val KEY_CLICK_TO_OPEN      = "click_to_open_apps"
    private const val KEY_INSTAGRAM_DM_LOCK  = "instagram_dm_lock_enabled"
    private const val KEY_PRIVACY_MODE       = "privacy_mode_enabled"
    private const val KEY_SOCIAL_ONLY        = "social_only_enabled"
    private const val KEY_SHOW_ORIGINAL_NON_SOCIAL = "show_original_non_social"
    private const val KEY_MESSENGER_DM_LOCK  = "messenger_dm_lock_enabled"
    private const val KEY_ONBOARDING_DONE    = "onboarding_done"
    private const val KEY_FILTER_TUTORIAL_SEEN = "filter_tutorial_seen"
    private const val KEY_USE_CUSTOM_BG      = "use_custom_bg"
    private const val KEY_USE_CUSTOM_BG2     = "use_custom_bg2"
    private const val KEY_CUSTOM_BG_INDEX    = "custom_bg_index"
    private const val KEY_CUSTOM_OVERLAY     = "custom_overlay_enabled"
    private const val KEY_LEGAL_ACCEPTED     = "legal_accepted"
    private const val KEY_PROTECT_NOTIFICATION = "protect_notification_enabled"
    private const val KEY_OTP_PROTECTION       = "otp_protection"
    private const val KEY_ON_SCREEN_PROTECTION = "on_screen_protection_enabled"
    private const val KEY_VIEW_TO_DIRECT     = "view_to_direct_enabled"
    private const val KEY_WHATSAPP_DM_LOCK   = "whatsapp_dm_lock_enabled"
    /**
     * A draft's key is this prefix plus the caller's key, e.g. "abc" is stored under
     * "insta_draft_abc", so drafts share the file with the fixed keys.
     */
    private const val KEY_INSTA_DRAFT_PREFIX = "insta_draft_"

    // Brute-force protection
    private const val KEY_LOCKOUT_UNTIL       = "lock_pin_lockout_until"
    /**
     * Each lock has its own attempt counter and lockout deadline, so failures on one lock never
     * delay the other.
     */
    private const val KEY_LOCK_ATTEMPTS       = "lock_pin_attempts"
    private const val KEY_INSTAGRAM_LOCKOUT_UNTIL = "instagram_lockout_until"
    private const val KEY_INSTAGRAM_LOCK_ATTEMPTS = "instagram_lock_attempts"
    /**
     * The fifth consecutive failure starts a lockout, and the counter is reset to 0 at that
     * moment, so each new lockout needs five more failures after the previous one ends.
     */
    private const val MAX_PIN_ATTEMPTS = 5
    /**
     * Added to System.currentTimeMillis() at the fifth failure. A failure at 1,000,000 ms stores
     * 1,030,000, and every verify call before that time returns false.
     */
    private const val LOCKOUT_DURATION_MS = 30_000L  // 30 seconds

    // Login / User info
    private const val KEY_LOGGED_IN      = "logged_in"
    private const val KEY_USER_NAME      = "user_name"
    private const val KEY_USER_EMAIL     = "user_email"
    private const val KEY_USER_PHOTO_URL = "user_photo_url"
    private const val KEY_USER_ID        = "user_id"

    private const val KEY_CUSTOM_INSTA_BG_INDEX = "custom_insta_bg_index"
    private const val KEY_CUSTOM_INSTA_BG_PATH  = "custom_insta_bg_path"
    private const val KEY_CUSTOM_INSTA_SRC_INDEX = "custom_insta_src_index"
    private const val KEY_SHORTCUT_CONTROL_ENABLED = "shortcut_control_enabled"
    /**
     * Stored as a string set of encoded slots; the format is built in saveDndSlots and parsed in
     * getDndSlots.
     */
    private const val KEY_DND_SLOTS = "dnd_slots"
    private const val KEY_READ_PKGS = "read_pkgs"
    /**
     * Holds the yyyy-MM-dd string last written by maybeAutoClearNotifications.
     */
    private const val KEY_LAST_AUTO_CLEAR_DATE = "last_auto_clear_date"

    // ── PIN verification ─────────────────────────────────────────────────────

    fun isLockEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LOCK_ENABLED, false)

    /**
     * Each call makes a new salt, so setting the same PIN twice stores different hashes. It also
     * turns the lock on and clears the failure count and any lockout in the same edit. verifyPin
     * calls it to upgrade a matching legacy PIN.
     */
    fun setLockPin(context: Context, pin: String) {
        val salt = PinCrypto.generateSalt()
        val hash = PinCrypto.hashPin(pin, salt)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_LOCK_PIN_SALT, salt)
            .putString(KEY_LOCK_PIN_HASH, hash)
            .putBoolean(KEY_LOCK_ENABLED, true)
            .putInt(KEY_LOCK_ATTEMPTS, 0)
            .remove(KEY_LOCKOUT_UNTIL)
            .apply()
    }

    /**
     * Removes the salted hash, salt and failure state and writes the flag as false. isLockEnabled
     * reads false whether the flag is false or absent.
     */
    fun disableLock(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_LOCK_PIN_HASH)
            .remove(KEY_LOCK_PIN_SALT)
            .remove(KEY_LOCK_ATTEMPTS)
            .remove(KEY_LOCKOUT_UNTIL)
            .putBoolean(KEY_LOCK_ENABLED, false)
            .apply()
    }

    /**
     * The lockout check comes first. During a lockout even the correct PIN returns false, and the
     * counter is left untouched, so waiting out the lockout is the only way past it.
     */
    fun verifyPin(context: Context, pin: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Check lockout
        val lockoutUntil = prefs.getLong(KEY_LOCKOUT_UNTIL, 0L)
        // A missing deadline reads as 0L, which the current time is always past, so no lockout
        // applies until one has been written.
        if (System.currentTimeMillis() < lockoutUntil) return false

        val salt = prefs.getString(KEY_LOCK_PIN_SALT, "") ?: ""
        val hash = prefs.getString(KEY_LOCK_PIN_HASH, "") ?: ""
        // An unsalted hash kept under this literal key by older installs. Nothing in this object
        // writes to it.
        val legacyHash = prefs.getString("lock_pin_hash", "") ?: ""

        // The salted branch wins whenever both salt and hash exist, so once a PIN has been
        // upgraded the legacy value is no longer consulted. With nothing stored at all, every PIN
        // fails and still counts toward a lockout.
        val isCorrect = if (salt.isNotEmpty() && hash.isNotEmpty()) {
            PinCrypto.verifyPin(pin, salt, hash)
        } else if (legacyHash.isNotEmpty()) {
            // Legacy PINs were stored as String.hashCode(); re-store with a salted hash on success
            val matches = legacyHash == pin.hashCode().toString()
            // setLockPin writes a salt and salted hash and resets the failure state in its own
            // edit, so the next call takes the salted branch.
            if (matches) setLockPin(context, pin)
            matches
        } else {
            false
        }

        if (isCorrect) {
            // A success resets the count, so only consecutive failures lead to a lockout.
            prefs.edit().putInt(KEY_LOCK_ATTEMPTS, 0).remove(KEY_LOCKOUT_UNTIL).apply()
        } else {
            // Each failure stores the new count with apply(). apply() updates the in-memory values
            // at once, so the next call reads this count even before the disk write finishes.
            val attempts = prefs.getInt(KEY_LOCK_ATTEMPTS, 0) + 1
            prefs.edit().putInt(KEY_LOCK_ATTEMPTS, attempts).apply()
            // Counts go 1, 2, 3 and 4. The fifth failure sets the deadline and stores 0 in a
            // second edit, so the file never keeps a count of 5.
            if (attempts >= MAX_PIN_ATTEMPTS) {
                prefs.edit()
                    .putLong(KEY_LOCKOUT_UNTIL, System.currentTimeMillis() + LOCKOUT_DURATION_MS)
                    .putInt(KEY_LOCK_ATTEMPTS, 0)
                    .apply()
            }
        }
        return isCorrect
    }

    // ── Instagram Lock ────────────────────────────────────────────────────────

    fun getInstagramLockType(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_INSTAGRAM_LOCK_TYPE, LOCK_TYPE_PIN) ?: LOCK_TYPE_PIN

    /**
     * Mirrors setLockPin on the KEY_INSTAGRAM_* keys, and also records LOCK_TYPE_PIN as the lock
     * type.
     */
    fun setInstagramPin(context: Context, pin: String) {
        val salt = PinCrypto.generateSalt()
        val hash = PinCrypto.hashPin(pin, salt)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_INSTAGRAM_PIN_SALT, salt)
            .putString(KEY_INSTAGRAM_PIN_HASH_V2, hash)
            .putBoolean(KEY_INSTAGRAM_LOCK_ENABLED, true)
            .putString(KEY_INSTAGRAM_LOCK_TYPE, LOCK_TYPE_PIN)
            .putInt(KEY_INSTAGRAM_LOCK_ATTEMPTS, 0)
            .remove(KEY_INSTAGRAM_LOCKOUT_UNTIL)
            .apply()
    }

    /**
     * Removing the type key makes getInstagramLockType fall back to LOCK_TYPE_PIN. The enabled
     * flag is written as false rather than removed.
     */
    fun disableInstagramLock(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_INSTAGRAM_PIN_HASH_V2)
            .remove(KEY_INSTAGRAM_PIN_SALT)
            .remove(KEY_INSTAGRAM_LOCK_TYPE)
            .remove(KEY_INSTAGRAM_LOCK_ATTEMPTS)
            .remove(KEY_INSTAGRAM_LOCKOUT_UNTIL)
            .putBoolean(KEY_INSTAGRAM_LOCK_ENABLED, false)
            .apply()
    }

    /**
     * Same flow as verifyPin, but with its own salt, hash, legacy key, counter and deadline. A
     * legacy match is upgraded through setInstagramPin.
     */
    fun verifyInstagramPin(context: Context, pin: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Check lockout
        val lockoutUntil = prefs.getLong(KEY_INSTAGRAM_LOCKOUT_UNTIL, 0L)
        if (System.currentTimeMillis() < lockoutUntil) return false

        val salt = prefs.getString(KEY_INSTAGRAM_PIN_SALT, "") ?: ""
        val hash = prefs.getString(KEY_INSTAGRAM_PIN_HASH_V2, "") ?: ""
        val legacyHash = prefs.getString("instagram_pin_hash", "") ?: ""

        val isCorrect = if (salt.isNotEmpty() && hash.isNotEmpty()) {
            PinCrypto.verifyPin(pin, salt, hash)
        } else if (legacyHash.isNotEmpty()) {
            // Legacy PINs were stored as String.hashCode(); re-store with a salted hash on success
            val matches = legacyHash == pin.hashCode().toString()
            if (matches) setInstagramPin(context, pin)
            matches
        } else {
            false
        }

        if (isCorrect) {
            prefs.edit().putInt(KEY_INSTAGRAM_LOCK_ATTEMPTS, 0).remove(KEY_INSTAGRAM_LOCKOUT_UNTIL).apply()
        } else {
            val attempts = prefs.getInt(KEY_INSTAGRAM_LOCK_ATTEMPTS, 0) + 1
            prefs.edit().putInt(KEY_INSTAGRAM_LOCK_ATTEMPTS, attempts).apply()
            if (attempts >= MAX_PIN_ATTEMPTS) {
                prefs.edit()
                    .putLong(KEY_INSTAGRAM_LOCKOUT_UNTIL, System.currentTimeMillis() + LOCKOUT_DURATION_MS)
                    .putInt(KEY_INSTAGRAM_LOCK_ATTEMPTS, 0)
                    .apply()
            }
        }
        return isCorrect
    }

    val FREE_NOTIFICATION_BG_INDEXES: Set<Int> = setOf(5)

    // ── Non-PIN settings ──────────────────────────────────────────────────────

    fun isInstagramLockEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_INSTAGRAM_LOCK_ENABLED, false)

    /**
     * The flag is applied to the in-memory prefs before OverlayNotificationService.update runs, so
     * any read of this file inside that call sees the new value.
     */
    fun setInstagramLockEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_INSTAGRAM_LOCK_ENABLED, enabled).apply()
        OverlayNotificationService.update(context)
    }

    /**
     * The set returned by SharedPreferences must not be modified in place. Copy it, change the
     * copy, and pass that to setSeenNotifIds.
     */
    fun getSeenNotifIds(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getStringSet(KEY_SEEN_NOTIF_IDS, emptySet()) ?: emptySet()
    }

    /**
     * Replaces the whole stored set with ids; nothing is merged with the old set.
     */
    fun setSeenNotifIds(context: Context, ids: Set<String>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putStringSet(KEY_SEEN_NOTIF_IDS, ids).apply()
    }

    fun getSelectedApps(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getStringSet(KEY_SELECTED_APPS, emptySet()) ?: emptySet()
    }

    fun setSelectedApps(context: Context, apps: Set<String>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putStringSet(KEY_SELECTED_APPS, apps).apply()
    }

    /**
     * Returns -1 when no slot has been saved.
     */
    fun getSelectedSimSlot(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_SELECTED_SIM_SLOT, -1)

    fun setSelectedSimSlot(context: Context, slot: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_SELECTED_SIM_SLOT, slot).apply()
    }

    /**
     * Several flags in this object default to true and count as on until a value is written. They
     * are click-to-open, the three DM locks, privacy mode, social-only, show-original-non-social,
     * use-custom-bg and view-to-direct.
     */
    fun isClickToOpenAppsEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_CLICK_TO_OPEN, true)

    fun setClickToOpenApps(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_CLICK_TO_OPEN, enabled).apply()
    }

    fun isInstagramDmLockEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_INSTAGRAM_DM_LOCK, true)

    fun setInstagramDmLockEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_INSTAGRAM_DM_LOCK, enabled).apply()
    }

    /**
     * Checks only the salted _V2 hash. A PIN held only in the legacy key reports false here, even
     * though verifyInstagramPin still accepts it.
     */
    fun hasInstagramPin(context: Context): Boolean {
        val hash = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_INSTAGRAM_PIN_HASH_V2, "") ?: ""
        return hash.isNotEmpty()
    }

    fun isPrivacyModeEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PRIVACY_MODE, true)

    fun setPrivacyModeEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PRIVACY_MODE, enabled).apply()
    }

    fun isSocialOnlyEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SOCIAL_ONLY, true)

    fun setSocialOnlyEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_SOCIAL_ONLY, enabled).apply()
    }

    fun isShowOriginalNonSocial(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SHOW_ORIGINAL_NON_SOCIAL, true)

    fun setShowOriginalNonSocial(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOW_ORIGINAL_NON_SOCIAL, enabled).apply()
    }

    fun isMessengerDmLockEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_MESSENGER_DM_LOCK, true)

    fun setMessengerDmLockEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_MESSENGER_DM_LOCK, enabled).apply()
    }

    fun isOnboardingDone(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ONBOARDING_DONE, false)

    /**
     * Takes no flag and always writes true; no method in this object clears it again. The same
     * holds for setFilterTutorialSeen.
     */
    fun setOnboardingDone(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()
    }

    fun isFilterTutorialSeen(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FILTER_TUTORIAL_SEEN, false)

    fun setFilterTutorialSeen(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_FILTER_TUTORIAL_SEEN, true).apply()
    }

    // Background selection
    fun getUseCustomBg(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_USE_CUSTOM_BG, true)

    fun setUseCustomBg(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_USE_CUSTOM_BG, enabled).apply()
    }

    /**
     * Defaults to false, unlike getUseCustomBg, which defaults to true.
     */
    fun getUseCustomBg2(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_USE_CUSTOM_BG2, false)

    fun setUseCustomBg2(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_USE_CUSTOM_BG2, enabled).apply()
    }

    /**
     * Returns -1 until an index has been saved; getCustomInstaBgIndex and getCustomInstaSrcIndex
     * use the same default.
     */
    fun getCustomBgIndex(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_CUSTOM_BG_INDEX, -1)

    fun setCustomBgIndex(context: Context, index: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_CUSTOM_BG_INDEX, index).apply()
    }

    // Custom overlay enabled
    fun isCustomOverlayEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_CUSTOM_OVERLAY, false)

    fun setCustomOverlayEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_CUSTOM_OVERLAY, enabled).apply()
    }

    // Legal / Terms acceptance
    fun isLegalAccepted(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LEGAL_ACCEPTED, false)

    fun setLegalAccepted(context: Context, accepted: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_LEGAL_ACCEPTED, accepted).apply()
    }

    // Protect Notification
    fun isProtectNotificationSet(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).contains(KEY_PROTECT_NOTIFICATION)

    /**
     * isProtectNotificationSet tests whether the key exists, so a caller can tell a value never
     * chosen from an explicit false. This getter reports both cases as false.
     */
    fun isProtectNotificationEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PROTECT_NOTIFICATION, false)

    fun setProtectNotificationEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_PROTECT_NOTIFICATION, enabled).apply()
    }

    // OTP Protection
    fun isOtpProtectionEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_OTP_PROTECTION, false)

    fun setOtpProtectionEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_OTP_PROTECTION, enabled).apply()
    }

    // On-Screen Protection
    fun isOnScreenProtectionEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ON_SCREEN_PROTECTION, false)

    fun setOnScreenProtectionEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON_SCREEN_PROTECTION, enabled).apply()
    }

    // View-to-Direct
    fun isViewToDirectEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_VIEW_TO_DIRECT, true)

    fun setViewToDirectEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_VIEW_TO_DIRECT, enabled).apply()
    }

    // WhatsApp DM Lock
    fun isWhatsAppDmLockEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_WHATSAPP_DM_LOCK, true)

    fun setWhatsAppDmLockEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_WHATSAPP_DM_LOCK, enabled).apply()
    }

    // Login / User info
    fun isLoggedIn(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LOGGED_IN, false)

    /**
     * Stores only the flag. setUserInfo stores the profile fields separately, and logout clears
     * both.
     */
    fun setLoggedIn(context: Context, loggedIn: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply()
    }

    /**
     * Returns "" when nothing is stored, including after logout.
     */
    fun getUserEmail(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_USER_EMAIL, "") ?: ""

    /**
     * All four fields go into one edit, so they change together.
     */
    fun setUserInfo(context: Context, name: String, email: String, photoUrl: String, id: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_USER_NAME, name)
            .putString(KEY_USER_EMAIL, email)
            .putString(KEY_USER_PHOTO_URL, photoUrl)
            .putString(KEY_USER_ID, id)
            .apply()
    }

    // Draft autosave
    fun saveInstaDraft(context: Context, key: String, json: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_INSTA_DRAFT_PREFIX + key, json).apply()
    }

    /**
     * Returns null when no draft is stored under the prefixed key.
     */
    fun getInstaDraft(context: Context, key: String): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_INSTA_DRAFT_PREFIX + key, null)
    }

    fun clearInstaDraft(context: Context, key: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_INSTA_DRAFT_PREFIX + key).apply()
    }

    /**
     * Removes the login flag and the four profile fields. PINs, lock flags, drafts and other
     * settings are left in place.
     */
    fun logout(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_LOGGED_IN)
            .remove(KEY_USER_NAME)
            .remove(KEY_USER_EMAIL)
            .remove(KEY_USER_PHOTO_URL)
            .remove(KEY_USER_ID)
            .apply()
    }

    /**
     * Built once when the object initializes, and its order fixes each entry's position in the
     * list.
     */
    val bgImages = listOf(
        BgImageOption("earth_by_yu", "Global Edge"),
        BgImageOption("abstractwave_blue_yu", "Abstractwave Blue"),
        BgImageOption("business_grt", "Business Mindset"),
        BgImageOption("gamex_d2", "GameX D2"),
        BgImageOption("your_kitty_notif", "Your Kitty"),
        BgImageOption("gamex", "GameX"),
        BgImageOption("secret_sea", "Secret Sea"),
        BgImageOption("reddward_samurai", "RedDwarf Anime"),
        BgImageOption("modern_battlefield", "Modern Battlefield"),
        BgImageOption("f_for_racing", "F for Racing")
    )

    val bgImagesInstaDm = listOf(
        BgImageOption("accha_ladle", "Accha Ladle"),
        BgImageOption("sneaky_cat", "Sneaky Cat"),
        BgImageOption("explorer_world", "Explorer World"),
        BgImageOption("kitty_hello", "Kitty Hello"),
        BgImageOption("shilly_cat", "Shilly Cat")
    )

    /**
     * Because it is a data class, two options with the same resName and title compare equal.
     */
    data class BgImageOption(val resName: String, val title: String)

    fun getCustomInstaBgIndex(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_CUSTOM_INSTA_BG_INDEX, -1)

    fun setCustomInstaBgIndex(context: Context, index: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_CUSTOM_INSTA_BG_INDEX, index).apply()
    }

    /**
     * A blank or missing value gives null, and so does a path whose file no longer exists. The
     * stored path itself is kept, so the result turns back into the path if the file reappears.
     */
    fun getCustomInstaBgPath(context: Context): String? {
        val path = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CUSTOM_INSTA_BG_PATH, null)
        if (path.isNullOrBlank()) return null
        // Verify the file actually exists before returning
        return if (java.io.File(path).exists()) path else null
    }

    /**
     * Passing null removes the key, since SharedPreferences treats a null putString value as a
     * removal.
     */
    fun setCustomInstaBgPath(context: Context, path: String?) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_CUSTOM_INSTA_BG_PATH, path).apply()
    }

    fun getCustomInstaSrcIndex(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_CUSTOM_INSTA_SRC_INDEX, -1)

    fun setCustomInstaSrcIndex(context: Context, index: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_CUSTOM_INSTA_SRC_INDEX, index).apply()
    }

    fun isShortcutControlEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SHORTCUT_CONTROL_ENABLED, false)

    /**
     * syncState runs after apply() has updated the in-memory prefs, so any read of this file
     * inside it sees the new flag.
     */
    fun setShortcutControlEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHORTCUT_CONTROL_ENABLED, enabled).apply()
        // Sync notification immediately
        OverlayNotificationService.syncState(context)
    }

    /**
     * Hours and minutes are stored as given, with no range check. The description may contain "|",
     * which getDndSlots handles.
     */
    data class DndSlot(
        val startHour: Int,
        val startMinute: Int,
        val endHour: Int,
        val endMinute: Int,
        val description: String,
        val active: Boolean = false
    )

    /**
     * Decodes each stored string into a slot and drops any entry that fails to parse. The order of
     * the result is whatever the stored set yields.
     */
    fun getDndSlots(context: Context): List<DndSlot> {
        val set = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(KEY_DND_SLOTS, emptySet()) ?: emptySet()
        return set.mapNotNull { str ->
            val parts = str.split("|", limit = 6)
            // An entry with fewer than five fields is dropped.
            if (parts.size >= 5) {
                // A non-numeric hour or minute throws NumberFormatException. The catch turns that
                // one entry into null, so the rest still load.
                try {
                    // With six parts, the description is parts[4] plus everything in parts[5]
                    // before its last "|", and active is the text after it. "22|0|7|30|A|B|true"
                    // splits into [22, 0, 7, 30, A, "B|true"], which gives description "A|B" and
                    // active true. Five parts give description parts[4] and active false.
                    // toBoolean is true only for "true", ignoring case.
                    DndSlot(
                        startHour = parts[0].toInt(),
                        startMinute = parts[1].toInt(),
                        endHour = parts[2].toInt(),
                        endMinute = parts[3].toInt(),
                        description = if (parts.size >= 6) (parts[4] + "|" + parts[5]).substringBeforeLast("|") else parts[4],
                        active = if (parts.size >= 6) parts[5].substringAfterLast("|").toBoolean() else false
                    )
                } catch (e: Exception) { null }
            } else null
        }
    }

    /**
     * Each slot becomes "startHour|startMinute|endHour|endMinute|description|active", e.g. 22, 0,
     * 7, 30, "Night", true gives "22|0|7|30|Night|true". The new set replaces every stored slot.
     */
    fun saveDndSlots(context: Context, slots: List<DndSlot>) {
        // toSet() merges slots with identical fields into a single entry.
        val set = slots.map { "${it.startHour}|${it.startMinute}|${it.endHour}|${it.endMinute}|${it.description}|${it.active}" }.toSet()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(KEY_DND_SLOTS, set).apply()
    }

    /**
     * As with the other string sets, treat the result as read-only.
     */
    fun getReadPkgs(context: Context): Set<String> =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(KEY_READ_PKGS, emptySet()) ?: emptySet()

    fun setReadPkgs(context: Context, pkgs: Set<String>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(KEY_READ_PKGS, pkgs).apply()
    }

    /**
     * Locale.US keeps the digits ASCII, so the stored string still compares equal after a device
     * locale change. The formatter uses the device's default time zone, so a new day starts at
     * local midnight.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * Clears NotificationStore at most once per local date. The first call on a new date, or the
     * first call when no date is stored, clears the store and records the date; later calls that
     * day do nothing.
     */
    fun maybeAutoClearNotifications(context: Context) {
        val today = dateFormat.format(Date())
        if (getLastAutoClearDate(context) != today) {
            NotificationStore.clear()
            // The date is written after the clear. If clear() throws, the old date stays and the
            // next call tries again.
            setLastAutoClearDate(context, today)
        }
    }

    private fun getLastAutoClearDate(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_AUTO_CLEAR_DATE, "") ?: ""

    private fun setLastAutoClearDate(context: Context, date: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LAST_AUTO_CLEAR_DATE, date).apply()
    }

    /** Accent color for a known app; any other package gets a default color. */
    fun getAppColor(packageName: String): Int {
        // The lookup is an exact, case-sensitive match on the package name, so any other spelling
        // gets the fallback.
        return APP_COLORS[packageName] ?: 0XFF0A1F44.toInt() // default dark blue
    }

    /**
     * The values are Long hex literals with an FF alpha byte. toInt() keeps the low 32 bits, which
     * gives the signed ARGB Int that Android color APIs take. As an object property this map is
     * built when the object initializes, before getAppColor can run.
     */
    private val APP_COLORS = mapOf(
        "com.whatsapp" to 0XFF25D366.toInt(),               // WhatsApp green
        "org.telegram.messenger" to 0XFF0088CC.toInt(),     // Telegram blue
        "org.thoughtcrime.securesms" to 0XFF3A76F0.toInt(), // Signal blue
        "com.facebook.orca" to 0XFF0078FF.toInt(),          // Messenger blue
        "com.google.android.apps.messaging" to 0XFF4285F4.toInt(), // Google Messages blue
        "com.instagram.android" to 0XFFE1306C.toInt(),      // Instagram pink
        "com.discord" to 0XFF5865F2.toInt(),                // Discord purple
        "jp.naver.line.android" to 0XFF06C755.toInt(),      // LINE green
        "com.tencent.mm" to 0XFF07C160.toInt(),             // WeChat green
        "com.kakao.talk" to 0XFFFFE000.toInt(),             // KakaoTalk yellow
        "com.viber.voip" to 0XFF7360F2.toInt(),             // Viber purple
        "com.facebook.katana" to 0XFF1877F2.toInt(),        // Facebook blue
        "com.twitter.android" to 0XFF000000.toInt(),        // X black
        "com.reddit.frontpage" to 0XFFFF4500.toInt(),       // Reddit orange-red
        "com.Slack" to 0XFF4A154B.toInt(),                  // Slack purple
    )
}
