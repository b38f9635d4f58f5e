// Stand-in for the Google Mobile Ads SDK's native ads (an ad service, not rebuilt): an ad carries the
// assets it is given, nothing is fetched; the views only hold what they are handed.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.MediaContent

class NativeAd(
    val headline: String? = null,
    val body: String? = null,
    val callToAction: String? = null,
    val icon: Image? = null,
    val price: String? = null,
    val store: String? = null,
    val starRating: Double? = null,
    val advertiser: String? = null,
    val mediaContent: MediaContent? = null
) {
    class Image(val drawable: Drawable?)
}

class MediaView(context: Context) : ImageView(context) {
    var mediaContent: MediaContent? = null
        set(value) {
            field = value
            setImageDrawable(value?.mainImage)
        }

    fun setImageScaleType(scaleType: ScaleType) {
        this.scaleType = scaleType
    }
}

class NativeAdView(context: Context) : FrameLayout(context) {
    var mediaView: MediaView? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var priceView: View? = null
    var starRatingView: View? = null
    var storeView: View? = null
    var advertiserView: View? = null
    var ad: NativeAd? = null
        private set

    fun setNativeAd(nativeAd: NativeAd) {
        // Only stores the ad, where the SDK's view also registers its asset views to track
        // impressions and clicks.
        ad = nativeAd
    }
}
