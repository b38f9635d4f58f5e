// Stand-in for the Google Mobile Ads SDK's ad request (an ad service, not rebuilt): it keeps the
// keywords and network extras where a caller can read them back.
package com.google.android.gms.ads

import android.graphics.drawable.Drawable
import android.os.Bundle

class AdRequest private constructor(val keywords: Set<String>, private val extras: Map<Class<*>, Bundle>) {
    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = extras[adapterClass]

    class Builder {
        private val keywords = LinkedHashSet<String>()
        private val extras = HashMap<Class<*>, Bundle>()

        fun addKeyword(keyword: String) = apply { keywords.add(keyword) }

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) =
            apply { extras[adapterClass] = networkExtras }

        fun build() = AdRequest(keywords, extras)
    }
}

class MediaContent(val mainImage: Drawable?)
