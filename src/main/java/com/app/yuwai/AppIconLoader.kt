package com.app.yuwai

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads one package's icon into a Compose state; the state stays untouched until decoding
 * finishes.
 */
class AppIconLoader(
    private val context: Context,
    private val pkg: String,
    private val appIconState: MutableState<ImageBitmap?>
) {
    suspend fun load() {
        // The icon is decoded off the main thread, then published to the UI state
        val loadedIcon = withContext(Dispatchers.IO) {
            loadAppIcon(context = context, pkg = pkg)
        }
        // Assigned back on the caller's dispatcher, so Compose state is written outside the IO
        // pool.
        appIconState.value = loadedIcon
    }
}
