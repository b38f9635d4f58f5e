/*
 * Passes AppLovin consent and age-restriction flags into the SDK's privacy settings, then starts
 * the SDK. Verbose logging follows the debug flag. In debug mode, a background thread also
 * registers this device's advertising ID as a test device.
 */
package co.garrebex.mladskit.mediation

import android.content.Context
import android.util.Log
import co.garrebex.mladskit.mediation.config.AppLovinConfig
import co.garrebex.mladskit.mediation.config.MediationConfig
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.google.android.gms.ads.identifier.AdvertisingIdClient

class AppLovinMediation: Mediation {
    /**
     * A config that is not an AppLovinConfig is silently ignored, so no privacy flags are set.
     */
    override fun configure(context: Context, config: MediationConfig) {
        (config as? AppLovinConfig)?.let {
            AppLovinPrivacySettings.setHasUserConsent(it.hasUserConsent, context)
            AppLovinPrivacySettings.setIsAgeRestrictedUser(it.isAgeRestrictedUser, context)
        }
    }

    override fun initialize(context: Context, isDebugging: Boolean) {
        // Any Throwable during setup is only logged, so initialize never throws to its caller.
        try {
            AppLovinSdk.initializeSdk(context)
            // Enable verbose logging if needed
            AppLovinSdk.getInstance(context).settings.isVerboseLogging = isDebugging

            if (isDebugging) {
                // The advertising ID lookup cannot run on the main thread, so it gets its own
                // thread; its failures are logged separately.
                Thread {
                    try {
                        // Set the device ID as test device to show the test ads
                        val deviceId = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext).id
                        Log.i("AppLovinMediation", "testAdId: $deviceId")
                        AppLovinSdk.getInstance(context.applicationContext).settings.setTestDeviceAdvertisingIds(listOf(deviceId))
                    } catch (e: Throwable) {
                        Log.e("AppLovinMediation", "initialize() ${e.message}", e)
                    }
                }.start()
            }
        } catch (e: Throwable) {
            Log.e("AppLovinMediation", "initialize() ${e.message}", e)
        }
    }
}
