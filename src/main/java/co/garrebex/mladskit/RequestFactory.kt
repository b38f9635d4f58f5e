/*
 * Builds AdMob ad requests, with an optional non-personalized flag and a list of keywords.
 */
package co.garrebex.mladskit

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest

class RequestFactory {
    companion object {
        fun createAdRequest(nonPersonalizedAds: Boolean, keywords: List<String>): AdRequest {
            val builder = AdRequest.Builder()


            if (nonPersonalizedAds) {
                val extras = Bundle()
                // With "npa" set to "1" in the AdMob adapter's extras, the request asks for
                // non-personalized ads.
                extras.putString("npa", "1")
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }

            // An empty list adds no keywords.
            for (keyword in keywords) {
                builder.addKeyword(keyword)
            }
            return builder.build()
        }
    }

}
