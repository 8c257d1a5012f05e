// Stand-in for the Google Mobile Ads SDK's native ad loading (com.google.android.gms:
// play-services-ads), which is not served here. Only the members the app calls. With no network
// there is no fill: every load reports onAdFailedToLoad(LoadAdError(ERROR_CODE_NO_FILL)) on the main
// thread, as the SDK calls back, unless a test provided an ad.
// Test hook (only tests call it): AdLoader.provideNativeAdForTest(headline, body, callToAction) —
// the next load delivers that ad.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(
    private val adUnitId: String,
    private val onNativeAd: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    fun loadAd(request: AdRequest) {
        // Ignores request and adUnitId, unlike the SDK, which fetches for that unit; a test ad is
        // used up even with no native listener.
        Handler(Looper.getMainLooper()).post {
            val ad = testAd
            testAd = null
            if (ad != null && onNativeAd != null) {
                onNativeAd.onNativeAdLoaded(ad)
                adListener?.onAdLoaded()
            } else {
                adListener?.onAdFailedToLoad(
                    LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")
                )
            }
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var onNativeAd: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder = apply { onNativeAd = listener }

        fun withAdListener(listener: AdListener): Builder = apply { adListener = listener }

        fun build(): AdLoader = AdLoader(adUnitId, onNativeAd, adListener)
    }

    companion object {
        private var testAd: NativeAd? = null

        /** Test hook: the ad the next load delivers. */
        fun provideNativeAdForTest(adHeadline: String, adBody: String?, adCallToAction: String?): NativeAd {
            val ad = object : NativeAd() {
                override val headline = adHeadline
                override val body = adBody
                override val callToAction = adCallToAction
                override fun destroy() {}
            }
            testAd = ad
            return ad
        }
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

class LoadAdError(val code: Int, val message: String, val domain: String)
