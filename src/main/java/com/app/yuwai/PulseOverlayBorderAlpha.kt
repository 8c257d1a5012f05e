/*
 * Flashes overlayBorderAlpha twice; each pulse snaps to 0, fades in to 1 over 300 ms, then back to
 * 0 over 300 ms, suspending about 1.2 s until finished.
 */
package com.app.yuwai

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun pulseOverlayBorderAlpha(overlayBorderAlpha: Animatable<Float, AnimationVector1D>) {
    overlayBorderAlpha.snapTo(0f)
    overlayBorderAlpha.animateTo(1f, tween(durationMillis = 300))
    overlayBorderAlpha.animateTo(0f, tween(durationMillis = 300))
    overlayBorderAlpha.snapTo(0f)
    overlayBorderAlpha.animateTo(1f, tween(durationMillis = 300))
    overlayBorderAlpha.animateTo(0f, tween(durationMillis = 300))
}
