/*
 * Checks that one MainActivity start serves both the remote play Pigeon API and the ads kit
 * channel from the same engine.
 */
package controller.sony.playstation.remote

import co.garrebex.mladskit.MLAdskitPlugin
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startJoinsBothPartsInOneEngine() {
        val dart = Dart()
        assertEquals("controller.sony.playstation.remote", dart.activity.packageName)
        // With no stream running, stopStream still replies with a null result and no error.
        assertEquals(mapOf("result" to null), dart.call("stopStream"))
        // [null] means testMode succeeded with no result.
        assertEquals(listOf(null), dart.invoke("MLAdsKit", "testMode"))
        // The plugin was attached to the activity: it registered its native ad factory then.
        assertNotNull(GoogleMobileAdsPlugin.nativeAdFactories[dart.engine]!!["nativeAds"])
    }
}
