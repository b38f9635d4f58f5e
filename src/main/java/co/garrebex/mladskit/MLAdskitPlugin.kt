/*
 * Connects a Flutter method channel named "MLAdsKit" to native ad mediation objects and registers
 * native ad factories with the Google Mobile Ads plugin. onAttachedToEngine stores the engine
 * binding and installs this object as the call handler. onAttachedToActivity then captures the
 * activity and registers the "nativeAds" factory and the "appLovinNativeAds" platform view
 * factory. Incoming calls are dispatched by method name: initMediation creates the three mediation
 * objects, configureMediation routes a parsed config to one of them, and onResume and onPause
 * forward to IronSource. Any call that touches the activity needs onAttachedToActivity to have run
 * first.
 */
package co.garrebex.mladskit

import android.app.Activity
import android.util.Log
import androidx.annotation.NonNull
import co.garrebex.mladskit.mediation.AppLovinMediation
import co.garrebex.mladskit.mediation.IronSourceMediation
import co.garrebex.mladskit.mediation.UnityMediation
import co.garrebex.mladskit.mediation.config.AppLovinConfig
import co.garrebex.mladskit.mediation.config.IronSourceConfig
import co.garrebex.mladskit.mediation.config.UnityConfig
import co.garrebex.mladskit.native_ads.AppLovinNativeAdsFactory
import co.garrebex.mladskit.native_ads.NativeAdsFactory
import com.google.gson.Gson
import com.ironsource.mediationsdk.IronSource
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/** MLAdskitPlugin */
class MLAdskitPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {
  /// The MethodChannel that handles the communication between Flutter and native Android
  private lateinit var methodChannel: MethodChannel
  private lateinit var messenger: BinaryMessenger
  /**
   * Lateinit, so reading it before onAttachedToActivity throws
   * UninitializedPropertyAccessException; it is replaced again after a configuration change.
   */
  private lateinit var activity: Activity
  private var gson = Gson()
  /**
   * These stay null until initMediation runs, and configureMediation uses safe calls, so a config
   * sent earlier is dropped without error.
   */
  private var unityMediation: UnityMediation? = null
  private var appLovinMediation: AppLovinMediation? = null
  private var ironSourceMediation: IronSourceMediation? = null
  /**
   * Kept so onAttachedToActivity, which gets no engine binding of its own, can reach the Flutter
   * engine.
   */
  private var flutterPluginBinding: FlutterPluginBinding? = null

  /**
   * Each object is created only once, so repeated calls leave existing instances alone; Unity is
   * constructed but not initialized here, unlike the other two.
   */
  private fun initMediation() {
    if (ironSourceMediation == null) {
      ironSourceMediation = IronSourceMediation()
      ironSourceMediation!!.initialize(activity.applicationContext, false)
    }
    if (unityMediation == null) {
      unityMediation = UnityMediation()
    }
    if (appLovinMediation == null) {
      appLovinMediation = AppLovinMediation()
      appLovinMediation!!.initialize(activity.applicationContext, false)
    }
  }

  /**
   * "event" must name a MediationType constant exactly, and "data" is re-parsed as JSON from its
   * string form. For example, event "appLovin" selects AppLovinConfig. An unknown name, or a
   * missing key (null.toString() gives "null"), makes valueOf throw IllegalArgumentException.
   */
  private fun configureMediation(params: Map<String, Any>) {
    val event = params["event"].toString()

    when(MediationType.valueOf(event)) {
      MediationType.unity -> {
        val data = gson.fromJson(params["data"].toString(), UnityConfig::class.java)
        unityMediation?.configure(activity.applicationContext, data)
      }
      MediationType.appLovin -> {
        val data = gson.fromJson(params["data"].toString(), AppLovinConfig::class.java)
        appLovinMediation?.configure(activity.applicationContext, data)
      }
      MediationType.ironSource -> {
        val data = gson.fromJson(params["data"].toString(), IronSourceConfig::class.java)
        ironSourceMediation?.configure(activity.applicationContext, data)
      }
      else -> {return}
    }
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
    this.flutterPluginBinding = flutterPluginBinding
    messenger = flutterPluginBinding.binaryMessenger
    methodChannel = MethodChannel(messenger, "MLAdsKit")
    methodChannel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == MLAdsKitChannel.initMediation.name) {
      initMediation()
      result.success(true)
    } else if (call.method == MLAdsKitChannel.configureMediation.name) {
      // The arguments must arrive as a JSON string, or the cast throws; Gson turns JSON numbers
      // inside the map into Double.
      val params = gson.fromJson(call.arguments as String, Map::class.java)
      configureMediation(params as Map<String, Any>)
      result.success(null)
    } else if (call.method == MLAdsKitChannel.testMode.name) {
      result.success(null)
    } else if (call.method == MLAdsKitChannel.onResume.name) {
      // A failure is sent back as false instead of a channel error, and it is logged with its
      // stack trace.
      try {
        IronSource.onResume(activity)
        result.success(true)
      } catch (throwable: Throwable) {
        result.success(false)
        Log.e("MLAdskitPlugin", "${MLAdsKitChannel.onResume.name} ${throwable.message}", throwable)
      }
    } else if (call.method == MLAdsKitChannel.onPause.name) {
      try {
        IronSource.onPause(activity)
        result.success(true)
      } catch (throwable : Throwable) {
        result.success(false)
        Log.e("MLAdskitPlugin", "${MLAdsKitChannel.onPause.name} ${throwable.message}", throwable)
      }
    }

  }

  /**
   * Uses the same "nativeAds" id that onAttachedToActivity registered, so the factory is removed
   * from this engine.
   */
  override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    GoogleMobileAdsPlugin.unregisterMediationNetworkExtrasProvider(binding.flutterEngine)
    GoogleMobileAdsPlugin.unregisterNativeAdFactory(binding.flutterEngine, "nativeAds")
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // Registration happens only if onAttachedToEngine has already stored the binding.
    if (flutterPluginBinding != null) {
      GoogleMobileAdsPlugin.registerNativeAdFactory(
        flutterPluginBinding!!.flutterEngine,
        "nativeAds",
        NativeAdsFactory(activity.applicationContext)
      )

      flutterPluginBinding!!.flutterEngine
        .platformViewsController
        .registry.registerViewFactory("appLovinNativeAds", AppLovinNativeAdsFactory())
    }
  }

  /**
   * Does nothing, so the old activity reference stays until reattachment.
   */
  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Points later IronSource and mediation calls at the recreated activity.
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {

  }
}
