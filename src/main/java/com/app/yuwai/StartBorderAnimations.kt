/*
 * Launches both border pulses in separate coroutines so they run at the same time; the function
 * returns at once without waiting, and cancelling scope stops them.
 */
package com.app.yuwai

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun startBorderAnimations(
    scope: CoroutineScope,
    overlayBorderAlpha: Animatable<Float, AnimationVector1D>,
    accessBorderAlpha: Animatable<Float, AnimationVector1D>
) {
    scope.launch {
        pulseOverlayBorderAlpha(overlayBorderAlpha)
    }
    scope.launch {
        pulseAccessBorderAlpha(accessBorderAlpha)
    }
}
