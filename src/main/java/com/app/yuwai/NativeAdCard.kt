/*
 * Shows at most one native ad in the home feed. HomeNativeAd waits for the consent verdict,
 * requests an ad when ads are allowed and the user is not premium, and keeps the loaded ad in
 * Compose state. NativeAdCard hosts that ad in the SDK's NativeAdView with a ComposeView inside
 * it, and adCardBody draws the ad's text fields in the feed's card style. The effect is keyed on
 * the premium flag. When that flag changes, the effect is disposed and any held ad is destroyed,
 * and a new request starts only if the new value is false.
 */
package com.app.yuwai

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * The home feed's ad slot. Once ConsentManager says ads may be requested and the user is not on
 * Plus, one native ad is requested; it slides in when it arrives. No ad, no card.
 */
@Composable
fun HomeNativeAd(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The effect below is keyed on this value, so a different value on a later composition
    // disposes the old effect and runs a new one.
    val premium = PremiumManager.isPremium
    // Holds the loaded ad. It is null until one arrives and is set back to null when the effect is
    // disposed.
    var ad by remember { mutableStateOf<NativeAd?>(null) }

    DisposableEffect(premium) {
        // Cleared on dispose, so a callback or a load that finishes after the effect is gone
        // neither starts a request nor keeps an ad.
        var active = true
        if (!premium) {
            // Queued callbacks run when the consent flow ends, whatever its outcome, so the
            // verdict is read again here.
            ConsentManager.onConsentResolved {
                // Checked again here because the callback may run long after the effect started,
                // by which time the effect may be disposed or the user premium.
                if (active && ConsentManager.canRequestAds && !PremiumManager.isPremium) {
                    // An ad that arrives after dispose is destroyed at once instead of stored, so
                    // no ad outlives its effect. A failed load is only logged, which leaves ad
                    // null and the slot empty.
                    AdLoader.Builder(context, AdConfig.NATIVE_AD_ID)
                        .forNativeAd { loaded -> if (active) ad = loaded else loaded.destroy() }
                        .withAdListener(object : AdListener() {
                            override fun onAdFailedToLoad(error: LoadAdError) {
                                Log.d("HomeNativeAd", "No native ad: ${error.code} ${error.message}")
                            }
                        })
                        .build()
                        .loadAd(AdRequest.Builder().build())
                }
            }
        }
        onDispose {
            active = false
            // Releases the ad this effect held, whether the effect ends through a premium change
            // or by leaving composition.
            ad?.destroy()
            ad = null
        }
    }

    // A delegated var can't be smart-cast, so the value is copied into a local for the null
    // checks.
    val shown = ad
    AnimatedVisibility(visible = shown != null && !premium) {
        // Checked again inside because AnimatedVisibility keeps composing its content during the
        // exit animation, when shown may already be null.
        if (shown != null) NativeAdCard(shown, modifier)
    }
}

/**
 * A native ad drawn in the feed's card style. It sits inside the SDK's NativeAdView, which counts
 * the impression and takes the card's clicks as the call to action.
 */
@Composable
fun NativeAdCard(ad: NativeAd, modifier: Modifier = Modifier) {
    // factory builds the view once, and update runs again on recomposition, resetting the Compose
    // content and then handing the ad to the view.
    AndroidView(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        factory = { ctx ->
            NativeAdView(ctx).apply {
                // The ComposeView is the only child and is registered as the call-to-action view,
                // so a tap anywhere on the card counts as the ad's click.
                val content = ComposeView(ctx)
                addView(content)
                callToActionView = content
            }
        },
        update = { view ->
            (view.callToActionView as ComposeView).setContent { adCardBody(ad) }
            view.setNativeAd(ad)
        }
    )
}

/** The "Ad" badge and headline, the body, and the call to action. */
@Composable
private fun adCardBody(ad: NativeAd) {
    // Clip comes before background so the dark fill follows the rounded corners.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xFF1E2028)).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Ad", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0xFF1E3A8A))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            )
            Spacer(Modifier.width(8.dp))
            // A null headline shows as empty text, and a long one is cut to one line with an
            // ellipsis.
            Text(
                ad.headline.orEmpty(), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // Body and call to action are both optional. Each appears, with its spacer, only when the
        // ad supplies it.
        ad.body?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // RoundedCornerShape(50) is a percentage, which gives the call-to-action text a pill
        // outline.
        ad.callToAction?.let {
            Spacer(Modifier.height(10.dp))
            Text(
                it, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Color(0xFF1E3A8A))
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            )
        }
    }
}
