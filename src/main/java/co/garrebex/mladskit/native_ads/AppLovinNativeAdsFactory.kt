/*
 * Turns each Dart platform-view request into an AppLovin native ad view, decoding the creation
 * params with StandardMessageCodec.
 */
package co.garrebex.mladskit.native_ads

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Creates an AppLovin native ad view for the "adUnitId" in the view's creation params.
 */
class AppLovinNativeAdsFactory : PlatformViewFactory(StandardMessageCodec()) {
    /**
     * The params must be a map with a String "adUnitId", or a cast throws.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        AppLovinNativeAdsView((args as Map<*, *>)["adUnitId"] as String, context)
}
