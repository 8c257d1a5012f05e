/*
 * Launches the app that posted the first notification in a group, using the package manager's
 * launch intent for that package name.
 */
package com.app.yuwai

import android.content.Context
import unnamed.ActionCallback

class OpenAppAction(
    private val context: Context,
    private val notifs: List<StoredNotification>
) : ActionCallback {
    override fun invoke() {
        // Any exception, including the one first() throws on an empty list, is caught, so the
        // action then does nothing.
        try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(
                notifs.first().packageName
            )
            if (launchIntent != null) {
                context.startActivity(launchIntent)
            }
        } catch (_: Exception) {}
    }
}

/** Opens the app that posted the group: runs OpenAppAction. */
internal fun openNotification(context: Context, notifs: List<StoredNotification>) =
    OpenAppAction(context, notifs).invoke()
