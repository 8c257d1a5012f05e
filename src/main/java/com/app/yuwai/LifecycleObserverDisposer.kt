package com.app.yuwai

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** A DisposableEffectResult that removes the lifecycle observer when it leaves the composition. */
class LifecycleObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleObserver
) : DisposableEffectResult {
    /**
     * Removing the observer when the effect leaves composition stops the lifecycle owner holding
     * it beyond that point.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
