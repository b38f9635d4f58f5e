// Stand-in for the Unity Ads SDK's MetaData (an ad service, not rebuilt): it keeps the values set and
// logs them at commit.
package com.unity3d.ads.metadata

import android.content.Context
import android.util.Log

class MetaData(context: Context) {
    private val values = LinkedHashMap<String, Any?>()

    fun set(key: String, value: Any?): Boolean {
        values[key] = value
        return true
    }

    /**
     * Only logs, and nothing reaches Unity Ads.
     */
    fun commit() = Log.i("UnityAds", "MetaData commit $values")
}
