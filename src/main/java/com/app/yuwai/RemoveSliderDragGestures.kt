/*
 * Turns horizontal drags into a slide-left-to-remove gesture: drag deltas move the shared offset
 * within [-maxDragPx, 0], and on release the code either fires removal or springs the offset back
 * to zero through anim, whose frames updateDragOffset copies into the offset.
 */
package com.app.yuwai

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.removeSliderDragGestures(
    maxDragPx: Int,
    onRemove: () -> Unit,
    scope: CoroutineScope,
    dragOffset: MutableFloatState,
    anim: Animatable<Float, AnimationVector1D>
) {
    detectHorizontalDragGestures(
        onDragStart = { scope.launch { anim.stop() } },
        onDragEnd = {
            if (dragOffset.floatValue <= -maxDragPx * 0.99f) {
                // Removal needs at least 99% of maxDragPx, e.g. maxDragPx 200 needs an offset of
                // -198 or less.
                dragOffset.floatValue = 0f; onRemove()
            } else {
                scope.launch {
                    // Starting anim from the current offset avoids a jump.
                    anim.snapTo(dragOffset.floatValue)
                    anim.animateTo(0f, spring(stiffness = 400f)) { updateDragOffset(dragOffset, this) }
                }
            }
        },
        onDragCancel = {
            scope.launch { anim.snapTo(dragOffset.floatValue); anim.animateTo(0f) { updateDragOffset(dragOffset, this) } }
        },
        onHorizontalDrag = { change, dragAmount ->
            dragOffset.floatValue = (dragOffset.floatValue + dragAmount).coerceIn(-maxDragPx.toFloat(), 0f)
            change.consume()
        }
    )
}

private fun updateDragOffset(dragOffset: MutableFloatState, anim: Animatable<Float, AnimationVector1D>) {
    dragOffset.floatValue = anim.value
}
