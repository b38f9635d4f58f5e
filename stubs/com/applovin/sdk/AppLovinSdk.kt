// Stand-in for the AppLovin SDK (an ad service, not rebuilt): it keeps and logs what it is told.
package com.applovin.sdk

import android.content.Context
import android.util.Log

private const val TAG = "AppLovinSdk"

class AppLovinSdkSettings {
    var isVerboseLogging = false

    fun setTestDeviceAdvertisingIds(ids: List<String>) = Log.i(TAG, "test device ids $ids")
}

class AppLovinSdk private constructor() {
    val settings = AppLovinSdkSettings()

    companion object {
        private val instance = AppLovinSdk()

        fun getInstance(context: Context) = instance

        // Only logs, where the real SDK starts its initialization.
        fun initializeSdk(context: Context) = Log.i(TAG, "initializeSdk")
    }
}

object AppLovinPrivacySettings {
    fun setHasUserConsent(hasUserConsent: Boolean, context: Context) = Log.i(TAG, "setHasUserConsent $hasUserConsent")

    fun setIsAgeRestrictedUser(isAgeRestrictedUser: Boolean, context: Context) =
        Log.i(TAG, "setIsAgeRestrictedUser $isAgeRestrictedUser")
}
