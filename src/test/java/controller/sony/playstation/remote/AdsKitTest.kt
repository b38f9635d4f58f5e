/*
 * Checks the ads kit end to end on a started MainActivity. Channel calls must reach each mediation
 * SDK, and the SDK calls show up in Robolectric's log. The native ad factories must build views
 * from Dart's layout maps or load AppLovin ads. The last test destroys the activity and expects
 * both the channel and the factory to be gone.
 */
package controller.sony.playstation.remote

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import co.garrebex.mladskit.RequestFactory
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The ads kit's jobs through the MLAdsKit channel and the factories of the running engine. */
@RunWith(RobolectricTestRunner::class)
class AdsKitTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh MainActivity and
     * engine.
     */
    private val dart = Dart()

    /**
     * Joins every captured log line as "tag: message", so a test can look for lines that follow
     * one another.
     */
    private fun logs() = ShadowLog.getLogs().joinToString("\n") { "${it.tag}: ${it.msg}" }

    @Test
    fun initMediationThenConsentReachesEachSdk() {
        // [true] is a success reply whose result is true.
        assertEquals(listOf(true), dart.invoke("MLAdsKit", "initMediation"))
        // Debug is off at initMediation, and IronSource is set up before AppLovin starts.
        assertTrue(logs().contains("IronSource: setAdaptersDebug false\nAppLovinSdk: initializeSdk"))
        for (event in listOf("unity", "appLovin", "ironSource")) {
            // Every event gets the same data, and each SDK reads only its own fields from it.
            val data = """{"gdprConsent":false,"ccpaConsent":true,"hasUserConsent":false,"isAgeRestrictedUser":true}"""
            assertEquals(listOf(null), dart.invoke("MLAdsKit", "configureMediation", """{"event":"$event","data":$data}"""))
        }
        // The calls arrive in loop order. do_not_sell is "false" because ccpaConsent is true and
        // IronSourceMediation negates it.
        assertTrue(logs().contains("UnityAds: MetaData commit {gdpr.consent=false, privacy.consent=true}\n" +
            "AppLovinSdk: setHasUserConsent false\nAppLovinSdk: setIsAgeRestrictedUser true\n" +
            "IronSource: setConsent false\nIronSource: setMetaData do_not_sell=false"))
        // A three-element reply is an error made of code, message and details.
        assertEquals(3, dart.invoke("MLAdsKit", "configureMediation", """{"event":"admob","data":{}}""")!!.size)
    }

    @Test
    fun resumeAndPauseTellIronSource() {
        assertEquals(listOf(true), dart.invoke("MLAdsKit", "onResume"))
        assertEquals(listOf(true), dart.invoke("MLAdsKit", "onPause"))
        // Both lifecycle calls reach IronSource with the activity's name, in the order they were
        // made.
        assertTrue(logs().contains("IronSource: onResume MainActivity\nIronSource: onPause MainActivity"))
    }

    @Test
    fun nativeAdIsBuiltFromTheLayoutAndFilledFromTheAd() {
        val layout = mapOf("viewType" to "linear_layout", "orientation" to "vertical", "topLeftRadius" to 8.0,
            "gradient" to mapOf("type" to "radial", "colors" to listOf("#ff0000", "#0000ff"),
                "radialGradientRadius" to 10.0, "radialGradientCenterX" to 0.2, "radialGradientCenterY" to 0.8),
            "children" to listOf(
                mapOf("viewType" to "text_view", "id" to "headline", "marginLeft" to 4.0, "textColor" to "#112233"),
                mapOf("viewType" to "text_view", "id" to "price", "layout_weight" to 2.0),
                mapOf("viewType" to "button_view", "id" to "button"),
                mapOf("viewType" to "media_view", "id" to "media")))
        // The ad has no price and no icon, and the builder treats them differently: the price view
        // becomes INVISIBLE and the icon view GONE.
        val ad = NativeAd(headline = "Play more", callToAction = "Install", mediaContent = MediaContent(null))
        val view = GoogleMobileAdsPlugin.nativeAdFactories[dart.engine]!!["nativeAds"]!!
            .createNativeAd(ad, mapOf("layout" to layout))
        // The built layout is the ad view's first child, and its children keep the order of the
        // layout list.
        val root = view.getChildAt(0) as LinearLayout
        val (headline, price, button) = (0..2).map { root.getChildAt(it) as TextView }
        assertEquals(LinearLayout.VERTICAL, root.orientation)
        val shape = root.background as GradientDrawable
        assertEquals(GradientDrawable.RADIAL_GRADIENT, shape.gradientType)
        assertEquals(0.8f, shape.gradientCenterY)
        // Corner radii come in x,y pairs starting at the top left, so topLeftRadius 8 fills only
        // the first pair.
        assertArrayEquals(floatArrayOf(8f, 8f, 0f, 0f, 0f, 0f, 0f, 0f), shape.cornerRadii, 0f)
        assertEquals("Play more" to Color.parseColor("#112233"), headline.text.toString() to headline.currentTextColor)
        assertEquals(4, (headline.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
        assertEquals(2f, (price.layoutParams as LinearLayout.LayoutParams).weight)
        assertEquals(View.INVISIBLE, price.visibility)
        assertEquals("Install", (button as Button).text.toString())
        assertEquals(View.GONE, view.iconView!!.visibility)
    }

    @Test
    fun appLovinNativeAdShowsTheLoadedAdView() {
        // The view is created as id 3 with ad unit "unit-1", and run(20) gives the ad time to load
        // before the frame is checked.
        val frame = dart.createView("appLovinNativeAds", 3, mapOf("adUnitId" to "unit-1")) as FrameLayout
        dart.run(20)
        assertTrue(frame.getChildAt(0) is MaxNativeAdView)
    }

    @Test
    fun adRequestCarriesKeywordsAndNonPersonalizedExtras() {
        val request = RequestFactory.createAdRequest(true, listOf("games", "remote"))
        assertEquals(setOf("games", "remote"), request.keywords)
        // npa "1" goes in AdMob's network extras when non-personalized ads are requested;
        // otherwise there is no extras bundle at all.
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        assertNull(RequestFactory.createAdRequest(false, listOf()).getNetworkExtrasBundle(AdMobAdapter::class.java))
    }

    @Test
    fun detachClearsTheChannelAndTheFactory() {
        // Destroying the activity detaches the plugin. After that a null reply means no handler,
        // and the factory is removed.
        dart.controller.destroy()
        assertNull(dart.invoke("MLAdsKit", "testMode"))
        assertNull(GoogleMobileAdsPlugin.nativeAdFactories[dart.engine]!!["nativeAds"])
    }
}
