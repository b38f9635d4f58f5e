// Stand-in for the AppLovin MAX SDK's native ads (an ad service, not rebuilt): the loader answers its
// listener on the main thread with a plain ad view naming the ad unit, or a failure for an empty id.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

abstract class MaxNativeAdListener {
    open fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {}
    open fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}
    open fun onNativeAdClicked(ad: MaxAd) {}
}

class MaxNativeAdView(context: Context) : FrameLayout(context)

class MaxNativeAdLoader(private val adUnitId: String, private val context: Context) {
    private var listener: MaxNativeAdListener? = null

    fun setNativeAdListener(listener: MaxNativeAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isEmpty()) {
                listener?.onNativeAdLoadFailed(adUnitId, MaxError(-1, "empty ad unit id"))
            } else {
                // Nothing is fetched: the stub answers with a view holding only a text label,
                // where the SDK requests an ad over the network.
                val view = MaxNativeAdView(context).apply { addView(TextView(context).apply { text = "Ad $adUnitId" }) }
                listener?.onNativeAdLoaded(view, MaxAd(adUnitId))
            }
        }
    }

    fun destroy(ad: MaxAd?) = Log.i("MaxNativeAdLoader", "destroy ${ad?.adUnitId}")

    fun destroy() {
        listener = null
        Log.i("MaxNativeAdLoader", "destroy loader $adUnitId")
    }
}
