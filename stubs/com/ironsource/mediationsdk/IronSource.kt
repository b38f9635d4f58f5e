// Stand-in for the IronSource SDK (an ad service, not rebuilt): it logs what it is told.
package com.ironsource.mediationsdk

import android.app.Activity
import android.util.Log

/**
 * Every call only logs, and the SDK acts on none of them.
 */
object IronSource {
    private const val TAG = "IronSource"

    fun onResume(activity: Activity) = Log.i(TAG, "onResume ${activity.javaClass.simpleName}")

    fun onPause(activity: Activity) = Log.i(TAG, "onPause ${activity.javaClass.simpleName}")

    fun setConsent(consent: Boolean) = Log.i(TAG, "setConsent $consent")

    fun setMetaData(key: String, value: String) = Log.i(TAG, "setMetaData $key=$value")

    fun setAdaptersDebug(enabled: Boolean) = Log.i(TAG, "setAdaptersDebug $enabled")
}
