/*
 * Runs a foreground service that keeps one silent notification summarizing which features are on.
 * When Shortcut control is on and a PIN exists, the notification also carries a button that opens
 * OverlayLockShortcutActivity to turn the DM lock on or off. The companion functions coordinate
 * through the static instance, which is set in onCreate and cleared in onDestroy. They decide
 * whether to rebuild the live notification or to start or stop the service. While the service
 * runs, it forwards screen-off broadcasts to OverlayNotificationManager, and it cleans that
 * manager up when it is destroyed.
 */
package com.app.yuwai

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import unnamed.NotificationBuilder

class OverlayNotificationService : Service() {

    companion object {
        private const val CHANNEL_ID = "yuwai_overlay_service"
        /**
         * The id stays fixed, so each call to startForeground with it replaces the notification
         * already shown.
         */
        private const val NOTIF_ID = 9002
        private const val ACTION_TOGGLE_LOCK =
            "com.app.yuwai.action.TOGGLE_LOCK"
        /**
         * This is non-null only between onCreate and onDestroy, and the companion functions use it
         * to tell whether the service is running.
         */
        var instance: OverlayNotificationService? = null

        fun start(context: Context) {
            val intent = Intent(
                context,
                OverlayNotificationService::class.java,
            )
            // From Android O onward, a service started this way must call startForeground soon
            // after starting, which onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(
                Intent(
                    context,
                    OverlayNotificationService::class.java,
                )
            )
        }

        /**
         * Example: with custom overlays off and Shortcut control on, shouldRun is true, so a
         * running service rebuilds its notification and a stopped one is started. With both
         * settings off, the service is stopped.
         */
        fun syncState(context: Context) {
            val shouldRun =
                HomeScreenConfig.isCustomOverlayEnabled(context) ||
                        HomeScreenConfig.isShortcutControlEnabled(context)
            if (shouldRun) {
                val live = instance
                if (live != null) live.rebuildNotification()
                else start(context)
            } else {
                stop(context)
            }
        }

        /**
         * When the service is running, this only rebuilds the notification and does not check
         * whether it should still run. The settings are consulted only through syncState, when no
         * instance exists.
         */
        fun update(context: Context) {
            val live = instance
            if (live != null) {
                live.rebuildNotification()
            } else {
                syncState(context)
            }
        }
    }

    /**
     * Screen-off broadcasts are not delivered to receivers declared in the manifest, so this
     * receiver is registered in code for as long as the service lives.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                OverlayNotificationManager.onScreenOff()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Notification channels exist only from O onward, and this one is low importance, with no
        // badge and no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Yuwai",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                setShowBadge(false)
                setSound(null, null)
            }
            val nm = getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(channel)
        }
        // The service enters the foreground before it registers the receiver, so the start
        // requirement is met first.
        startForeground(NOTIF_ID, buildNotif())
        registerReceiver(
            screenReceiver,
            IntentFilter(Intent.ACTION_SCREEN_OFF),
        )
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The intent is
     * ignored because the notification is rebuilt from the stored settings.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The receiver is unregistered and the manager cleaned up before instance is cleared, so
        // update and syncState see the service as stopped only after its teardown.
        unregisterReceiver(screenReceiver)
        OverlayNotificationManager.cleanup()
        instance = null
        super.onDestroy()
    }

    private fun rebuildNotification() {
        // Calling startForeground again with the same id refreshes the shown notification with the
        // current settings.
        startForeground(NOTIF_ID, buildNotif())
    }

    private fun buildNotif(): Notification {
        val shortcutEnabled = HomeScreenConfig.isShortcutControlEnabled(this)
        val customOverlaysEnabled = HomeScreenConfig.isCustomOverlayEnabled(this)
        val locked = HomeScreenConfig.isInstagramLockEnabled(this)
        // Example: with overlays on and Shortcut control off, the second branch applies and the
        // text reads "Custom notification overlays are active".
        val summary = when {
            customOverlaysEnabled && shortcutEnabled ->
                "Overlays active \u00b7 DM lock shortcut available"

            customOverlaysEnabled ->
                "Custom notification overlays are active"

            shortcutEnabled ->
                "DM lock shortcut is active"

            else -> "Yuwai is active"
        }
        val builder = NotificationBuilder(this, CHANNEL_ID)
        builder.notification.icon = R.drawable.ic_notification
        builder.contentTitle = NotificationBuilder.limitLength("Yuwai")
        builder.contentText = NotificationBuilder.limitLength(summary)
        // The ongoing flag keeps the notification from being swiped away, and silent stops each
        // rebuild from making a sound.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true)
        builder.silent = true

        // The button is added only when Shortcut control is on and a PIN exists. When the lock is
        // on, it sends DISABLE_LOCK with the label "Turn off lock"; otherwise it sends ENABLE_LOCK
        // with the label "Turn on lock".
        if (shortcutEnabled && HomeScreenConfig.hasInstagramPin(this)) {
            val intent = Intent(
                this,
                OverlayLockShortcutActivity::class.java,
            ).apply {
                putExtra(
                    OverlayLockShortcutActivity.EXTRA_ACTION,
                    if (locked) OverlayLockShortcutActivity.ACTION_DISABLE_LOCK
                    else OverlayLockShortcutActivity.ACTION_ENABLE_LOCK
                )
                // NEW_TASK lets the activity start from outside an existing activity task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The request code stays fixed and FLAG_UPDATE_CURRENT is set, so each rebuild
            // replaces the extra in the same PendingIntent instead of leaving the stale action
            // behind.
            val pi = PendingIntent.getActivity(
                this,
                9003,
                intent,
                PendingIntent.FLAG_IMMUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.addAction(
                R.drawable.ic_lock_message,
                if (locked) "Turn off lock" else "Turn on lock",
                pi,
            )
        }
        return builder.build()
    }
}
