/*
 * Acts as the native ad factory the Google Mobile Ads plugin calls for each loaded ad, and hands
 * all view building to NativeAdsBuilder.
 */
package co.garrebex.mladskit.native_ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * Builds each ad's view from the "layout" map that Dart sends in customOptions.
 */
class NativeAdsFactory(private val context: Context) : GoogleMobileAdsPlugin.NativeAdFactory {
    /**
     * A new builder is made for each ad; builders share only the context.
     */
    override fun createNativeAd(nativeAd: NativeAd, customOptions: Map<String, Any>): NativeAdView =
        NativeAdsBuilder(context).build(nativeAd, customOptions)
}
