// Stand-in for the google_mobile_ads Flutter plugin (an ad service, not rebuilt): it keeps the native
// ad factories per engine, where the Dart side's native ads look them up.
package io.flutter.plugins.googlemobileads

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.embedding.engine.FlutterEngine

class GoogleMobileAdsPlugin {
    interface NativeAdFactory {
        fun createNativeAd(nativeAd: NativeAd, customOptions: Map<String, Any>): NativeAdView
    }

    companion object {
        val nativeAdFactories = HashMap<FlutterEngine, MutableMap<String, NativeAdFactory>>()

        fun registerNativeAdFactory(engine: FlutterEngine, factoryId: String, factory: NativeAdFactory) =
            nativeAdFactories.getOrPut(engine) { HashMap() }.putIfAbsent(factoryId, factory) == null

        fun unregisterNativeAdFactory(engine: FlutterEngine, factoryId: String) =
            nativeAdFactories[engine]?.remove(factoryId)

        /**
         * Does nothing in this stub, unlike the plugin, which drops the mediation extras provider
         * kept for the engine.
         */
        fun unregisterMediationNetworkExtrasProvider(engine: FlutterEngine) {}
    }
}
