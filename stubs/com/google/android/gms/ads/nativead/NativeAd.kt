// Stand-in for the Google Mobile Ads SDK's NativeAd and NativeAdView (com.google.android.gms:
// play-services-ads), which is not served here. Only the members the app calls; ads reach the app
// through the AdLoader stand-in.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.view.View
import android.widget.FrameLayout

abstract class NativeAd {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?

    abstract fun destroy()

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}

/** The view that hosts a native ad; the SDK counts impressions and clicks through it. */
class NativeAdView(context: Context) : FrameLayout(context) {
    var callToActionView: View? = null

    /**
     * Empty here, unlike the SDK's view, which registers the ad.
     */
    fun setNativeAd(ad: NativeAd) {}

    fun destroy() {}
}
