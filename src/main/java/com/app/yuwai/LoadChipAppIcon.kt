package com.app.yuwai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Loads an app's icon by package name; returns null on failure.
 */
internal suspend fun loadChipAppIcon(context: Context, pkg: String): ImageBitmap? {
    // An unknown package or a drawing error yields null rather than an exception.
    return try {
        val pm = context.packageManager
        val appInfo = pm.getApplicationIcon(pkg)
        // Drawables with no intrinsic size report -1, and createBitmap throws on sizes below 1, so
        // -1 becomes a 1x1 bitmap.
        val w = if (appInfo.intrinsicWidth < 1) 1 else appInfo.intrinsicWidth
        val h = if (appInfo.intrinsicHeight < 1) 1 else appInfo.intrinsicHeight
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        appInfo.setBounds(0, 0, canvas.width, canvas.height)
        appInfo.draw(canvas)
        bitmap.asImageBitmap()
    } catch (_: Exception) {
        null
    }
}

/** A package's icon, null on failure (the app chips' loader). */
internal suspend fun loadAppIcon(context: Context, pkg: String): ImageBitmap? = loadChipAppIcon(context, pkg)
