/*
 * Draws the icon of the package held in the given state into a bitmap and returns it as an
 * ImageBitmap, or null on any failure. It runs on the caller's dispatcher.
 */
package com.app.yuwai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Loads the icon of the currently selected app package; returns null on failure.
 */
internal suspend fun loadSelectedChipAppIcon(
    context: Context,
    selectedAppPkg: MutableState<String?>
): ImageBitmap? {
    return try {
        val pm = context.packageManager
        // A null selection throws here, and the catch below turns that into a null result.
        val pkg = selectedAppPkg.value!!
        val appInfo = pm.getApplicationIcon(pkg)
        // Icons without an intrinsic size report -1, so width and height are clamped to at least
        // 1.
        val w = if (appInfo.intrinsicWidth < 1) 1 else appInfo.intrinsicWidth
        val h = if (appInfo.intrinsicHeight < 1) 1 else appInfo.intrinsicHeight
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The drawable is stretched to fill the whole bitmap.
        appInfo.setBounds(0, 0, canvas.width, canvas.height)
        appInfo.draw(canvas)
        bitmap.asImageBitmap()
    } catch (_: Exception) {
        null
    }
}
