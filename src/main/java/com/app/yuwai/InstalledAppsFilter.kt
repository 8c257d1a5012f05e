/*
 * Returns the AppPrivacyConfig.ALL_APPS entries whose package the package manager can find. Any
 * exception from the lookup drops that app.
 */
package com.app.yuwai

import android.content.Context

suspend fun filterInstalledApps(context: Context): List<AppPrivacyInfo> {
    return AppPrivacyConfig.ALL_APPS.filter { app ->
        try {
            context.packageManager.getApplicationInfo(app.packageName, 0)
            true
        } catch (_: Exception) {
            false
        }
    }
}
