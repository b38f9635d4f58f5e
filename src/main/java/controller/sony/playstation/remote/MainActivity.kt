/*
 * Hosts the Flutter UI and bridges its Community platform calls to a PsControllerService. While
 * the engine is configured, it creates two native view factories, registers them under fixed view
 * type strings, and connects the Community channel both ways over the engine's binary messenger.
 * Only after that does it build the service. Discovery, registration, streaming and input calls go
 * straight to that service, passing along views held by the factories where needed. Destroying the
 * activity disposes the service.
 */
package controller.sony.playstation.remote

import controller.sony.playstation.remote.custom.NativeTextureViewFactory
import controller.sony.playstation.remote.custom.NativeTouchPadViewFactory
import controller.sony.playstation.remote.plugins.Community
import controller.sony.playstation.remote.services.PsControllerService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity(),Community.PlatformApi {
    private val TAG = MainActivity::class.java.simpleName
    private lateinit var nativeTextureViewFactory: NativeTextureViewFactory
    private lateinit var nativeTouchPadViewFactory: NativeTouchPadViewFactory
    private lateinit var psService:PsControllerService
    private lateinit var flutterApi: Community.Api

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        nativeTextureViewFactory = NativeTextureViewFactory()
        nativeTouchPadViewFactory = NativeTouchPadViewFactory()
        flutterEngine
            .platformViewsController.registry
            .registerViewFactory("plugins.flutter.io/textureview",nativeTextureViewFactory)
        flutterEngine
            .platformViewsController.registry
            .registerViewFactory("plugins.flutter.io/touchpadview",nativeTouchPadViewFactory)
        // Makes this activity the receiver of Dart-side PlatformApi calls; the delegating methods
        // below need psService, which is assigned at the end of this method.
        Community.PlatformApi.setup(flutterEngine.dartExecutor.binaryMessenger,this)
        flutterApi=Community.Api(flutterEngine.dartExecutor.binaryMessenger)
        psService= PsControllerService(flutterApi,applicationContext)
    }

    override fun startDiscover()= psService.startDiscover()

    override fun registDevice(device: Community.Device?) = psService.registDevice(device)

    override fun stopDiscover() = psService.stopDiscover()


    override fun startStream(device: Community.Device) {
        // Only a broadcast device gets the factory's texture view; any other device starts
        // streaming with a null view.
        if (device.broadcast){
            psService.startStream(nativeTextureViewFactory.textureView,device)
        }else{
            psService.startStream(null,device)
        }
    }

    override fun stopStream() = psService.stopStream()

    override fun onSwitchTouchPad() {
        // Passes the touch pad view the factory currently holds.
        psService.addTouchPadState(nativeTouchPadViewFactory.touchPadView)
    }

    override fun onControlEvent(info: Community.ControlEvent?)= psService.onControlEvent(info)


    override fun onDestroy() {
        super.onDestroy()
        // psService is lateinit, so this assumes configureFlutterEngine has already run.
        psService.dispose()
    }
}
