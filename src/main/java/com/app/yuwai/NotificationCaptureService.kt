package com.app.yuwai

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Calendar
import java.util.Date

/**
 * Captures notifications of the apps the user selected into [NotificationStore] and, while privacy
 * mode is on, replaces each original with a re-posted copy filtered by that app's [PrivacyMode].
 */
class NotificationCaptureService : NotificationListenerService() {

    companion object {
        private const val CHANNEL_ID = "yuwai_filtered"
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val ctx = applicationContext
        val pkg = sbn.packageName
        // Group summaries repeat their children's messages.
        if (!shouldCapture(ctx, pkg) || sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        // A notification with neither title nor text is neither stored nor replaced, so the
        // original stays as posted.
        if (title.isBlank() && text.isBlank()) return

        // Runs before the add, so a daily clear that is due does not remove the new entry.
        HomeScreenConfig.maybeAutoClearNotifications(ctx)
        NotificationStore.add(
            StoredNotification(NotificationStore.nextId(), pkg, title, text, sbn.postTime, TIME_FORMAT.format(Date(sbn.postTime)))
        )

        val privacy = shouldReplace(ctx, pkg)
        val shownTitle = if (privacy) AppPrivacyConfig.filterTitle(ctx, pkg, title) else title
        val shownText = if (privacy) AppPrivacyConfig.filterText(ctx, pkg, text) else text
        val protect = HomeScreenConfig.isProtectNotificationEnabled(ctx)
        if (privacy) {
            // The original is cancelled only when privacy mode applies to this app; otherwise it
            // stays and no copy is posted.
            cancelNotification(sbn.key)
            repost(ctx, sbn, shownTitle, shownText, silent = isInDndSlot(ctx), protect = protect)
        }
        // The overlay gets the shown (filtered) text and the originals. It runs whether or not the
        // original was replaced.
        if (HomeScreenConfig.isCustomOverlayEnabled(ctx)) {
            OverlayNotificationManager.show(
                ctx, OverlayNotifData(
                    pkg, shownTitle, shownText, sbn.postTime, isProtected = protect,
                    originalTitle = title, originalText = text,
                    messageList = listOf(shownText), originalMessageList = listOf(text)
                )
            )
        }
    }

    /** Posts the filtered copy on Yuwai's own channel; tapping it runs the original's intent. */
    private fun repost(ctx: Context, sbn: StatusBarNotification, title: String, text: String, silent: Boolean, protect: Boolean) {
        val nm = NotificationManagerCompat.from(ctx)
        // Creating a channel that already exists is allowed and keeps the user's settings for it.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Filtered notifications", NotificationManager.IMPORTANCE_HIGH))
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setWhen(sbn.postTime)
            .setContentIntent(sbn.notification.contentIntent)
            .setAutoCancel(true)
            .setSilent(silent)
            // Protect notification keeps even the filtered copy off a secure lock screen.
            .setVisibility(if (protect) NotificationCompat.VISIBILITY_PRIVATE else NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        // The id comes from the original's key, so an update of the same notification replaces its
        // copy instead of adding another.
        nm.notify(sbn.key.hashCode(), notif)
    }
}

/**
 * Never Yuwai or an SMS app. While social-only is on, a selected one of the social apps of
 * [AppPrivacyConfig.ALL_APPS]; while it is off, a selected app or any app not in that list.
 */
private fun shouldCapture(context: Context, pkg: String): Boolean =
    pkg != context.packageName && !SmsConstants.isSmsPackage(pkg, context) &&
        if (HomeScreenConfig.isSocialOnlyEnabled(context)) {
            pkg in HomeScreenConfig.getSelectedApps(context) && AppPrivacyConfig.isAffectedApp(pkg)
        } else {
            pkg in HomeScreenConfig.getSelectedApps(context) || !AppPrivacyConfig.isAffectedApp(pkg)
        }

/** Privacy mode replaces the original, except for a non-social app while show-original is on. */
private fun shouldReplace(context: Context, pkg: String): Boolean =
    HomeScreenConfig.isPrivacyModeEnabled(context) &&
        (AppPrivacyConfig.isAffectedApp(pkg) || !HomeScreenConfig.isShowOriginalNonSocial(context))

/** True while a switched-on DND slot covers the current time; a slot ending before it starts runs past midnight. */
private fun isInDndSlot(context: Context): Boolean {
    val now = Calendar.getInstance()
    // Minutes since midnight, for example 22:30 gives 1350.
    val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    return HomeScreenConfig.getDndSlots(context).any { slot ->
        val start = slot.startHour * 60 + slot.startMinute
        val end = slot.endHour * 60 + slot.endMinute
        // The end is exclusive. A 22:00–07:00 slot (1320 to 420) covers 23:00 (1380) and 06:59
        // (419) but not 07:00 (420). Equal start and end covers nothing.
        slot.active && if (start <= end) minute in start until end else minute >= start || minute < end
    }
}
