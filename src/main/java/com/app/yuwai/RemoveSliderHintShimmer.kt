/*
 * Plays a timed hint: fades hintA in over 260 ms, sweeps shimmerX for three seconds, then zeroes
 * shimmerX, fades hintA out and clears hintOn.
 */
package com.app.yuwai

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun runRemoveSliderHint(
    hintA: Animatable<Float, AnimationVector1D>,
    hintOn: MutableState<Boolean>,
    shimmerX: MutableFloatState
) {
    hintOn.value = true
    hintA.snapTo(0f)
    hintA.animateTo(1f, tween(260))
    val t0 = System.currentTimeMillis()
    val periodMs = 1000L
    val distancePx = 600f
    while (System.currentTimeMillis() - t0 < 3000L) {
        // Phase repeats from 0 to 1 each second, so shimmerX runs from 300 down to -300; e.g. 250
        // ms in gives phase 0.25 and x 150.
        val phase = (System.currentTimeMillis() - t0) % periodMs / periodMs.toFloat()
        shimmerX.floatValue = 300f - phase * distancePx
        delay(16L)
    }
    shimmerX.floatValue = 0f
    hintA.animateTo(0f, tween(260))
    hintOn.value = false
}
