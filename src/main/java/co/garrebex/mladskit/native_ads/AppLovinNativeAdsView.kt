package co.garrebex.mladskit.native_ads

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import io.flutter.plugin.platform.PlatformView

class AppLovinNativeAdsView(
    private val adUnitId: String,
    private val context: Context?
) : PlatformView {

    private var nativeAdLayout: FrameLayout? = null

    private var nativeAdLoader: MaxNativeAdLoader? = null

    private var nativeAd: MaxAd? = null

    override fun getView(): View {
        // Built once on the first call; later calls return the same layout without loading another
        // ad. Throws if context is null.
        if (nativeAdLayout == null) {
            nativeAdLayout = FrameLayout(context!!)
            nativeAdLoader = MaxNativeAdLoader(adUnitId, context)
            // Each load replaces the previous ad, which is destroyed before the new view is shown.
            nativeAdLoader!!.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // Clean up any pre-existing native ad to prevent memory leaks.
                    nativeAdLoader?.destroy(nativeAd)

                    // Save ad for cleanup.
                    nativeAd = ad

                    // Add ad view to view.
                    nativeAdLayout?.removeAllViews()
                    nativeAdLayout?.addView(nativeAdView)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    // Failed to load native ad
                }

                override fun onNativeAdClicked(ad: MaxAd) {
                    // Clicked on native ad
                }
            })

            nativeAdLoader?.loadAd()
        }

        return nativeAdLayout!!
    }

    override fun dispose() {
        // Destroys the last loaded ad (if none has loaded yet, nativeAd is still null), then the loader.
        nativeAdLoader?.destroy(nativeAd)
        nativeAdLoader?.destroy()
    }
}
