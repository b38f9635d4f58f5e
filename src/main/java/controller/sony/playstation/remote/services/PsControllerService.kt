/*
 * Connects a Flutter-side API (Community.Api) to the Chiaki remote-play layer. It covers console
 * discovery on the network, registration with a PIN, and streaming, where rumble is mapped to the
 * phone's vibrator. Discovered hosts arrive on the main thread in updateDevices, which compares
 * them with listDevice and reports found and removed devices. registDevice replaces any running
 * Regist and posts its outcome on the main looper; on success the device carries Base64 keys that
 * startStream later decodes into ConnectInfo. One StreamController lives from startStream until
 * stopStream, and the discovery subscriptions share one CompositeDisposable that dispose releases.
 */
package controller.sony.playstation.remote.services

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.util.Log
import android.view.TextureView
import controller.sony.playstation.remote.chiaki.ChiakiLog
import controller.sony.playstation.remote.chiaki.Codec
import controller.sony.playstation.remote.chiaki.ConnectInfo
import controller.sony.playstation.remote.chiaki.ConnectVideoProfile
import controller.sony.playstation.remote.chiaki.DiscoveryHost
import controller.sony.playstation.remote.chiaki.Regist
import controller.sony.playstation.remote.chiaki.RegistEventCanceled
import controller.sony.playstation.remote.chiaki.RegistEventFailed
import controller.sony.playstation.remote.chiaki.RegistEventSuccess
import controller.sony.playstation.remote.chiaki.RegistInfo
import controller.sony.playstation.remote.chiaki.Target
import controller.sony.playstation.remote.chiaki.VideoFPSPreset
import controller.sony.playstation.remote.chiaki.VideoResolutionPreset
import controller.sony.playstation.remote.chiaki.session.StreamController
import controller.sony.playstation.remote.chiaki.session.StreamStateConnected
import controller.sony.playstation.remote.chiaki.session.StreamStateCreateError
import controller.sony.playstation.remote.chiaki.session.StreamStateIdle
import controller.sony.playstation.remote.chiaki.session.StreamStateLoginPinRequest
import controller.sony.playstation.remote.chiaki.session.StreamStateQuit
import controller.sony.playstation.remote.custom.TouchpadView
import controller.sony.playstation.remote.management.DiscoveryManager
import controller.sony.playstation.remote.plugins.Community
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/**
 * flutterApi receives every notification sent from here, and context is used for the
 * StreamController and the vibrator service.
 */
class PsControllerService(private val flutterApi: Community.Api, private val context: Context) {
    /**
     * Becomes true only after discoveryActive emits, and from then on startDiscover resumes the
     * existing manager instead of building a new one.
     */
    private var isInitDiscover: Boolean = false
    private var discoveryManager: DiscoveryManager? = null
    private var regist: Regist? = null
    private val disposable: CompositeDisposable = CompositeDisposable()
    private var streamController: StreamController? = null
    /**
     * Holds the last reported set of hosts; only updateDevices changes it, and it compares hosts
     * by DiscoveryHost equality.
     */
    private val listDevice = mutableListOf<DiscoveryHost>()
    private val TAG: String = PsControllerService::class.java.simpleName
    /**
     * Passed to each Regist and logs messages of every level to Logcat under TAG.
     */
    private val log = ChiakiLog(ChiakiLog.Level.ALL.value) { _, message ->
        Log.i(TAG, "ChiakiLog: $message")
    }

    /**
     * isRegisted is always false here because a discovered host carries no keys; only a successful
     * registDevice sets it to true.
     */
    private fun asDevice(host: DiscoveryHost): Community.Device {
        return Community.Device().apply {
            id = host.hostId
            name = host.hostName
            this.host = host.hostAddr
            isPS5 = host.isPS5
            isRegisted = false
            type = host.hostType
        }
    }

    private fun initService() {
        // The previous manager is disposed before a new one takes its place.
        this.discoveryManager?.dispose()
        val discoveryManager = DiscoveryManager()
        discoveryManager.active = true

        discoveryManager.discoveryActive
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { _ ->
                isInitDiscover = true
                Log.i(TAG, "discoveryManager is started!!!")
            }
            .addTo(disposable)

        this.discoveryManager = discoveryManager

        // Each emission is treated as the full current host list, not as a change, which is why it
        // is compared with listDevice.
        discoveryManager.discoveredHosts
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    updateDevices(this.listDevice, it)
                },
                {
                    Log.e(TAG, "discoveryManager.discoveredHosts: ${it.message}", it)
                }
            )
            .addTo(disposable)
    }

    /**
     * Does nothing while no stream exists.
     */
    fun addTouchPadState(touchpadView: TouchpadView) {
        streamController?.addTouchPadState(touchpadView.controllerState)
    }

    /**
     * Stops only a pending registration and leaves any stream running.
     */
    fun disconnect() {
        regist?.stop()
    }

    /**
     * A disposed CompositeDisposable disposes anything added to it later, so subscriptions from a
     * later initService end at once.
     */
    fun dispose() {
        regist?.stop()
        disposable.dispose()
        discoveryManager?.dispose()
    }

    fun onControlEvent(event: Community.ControlEvent?) {
        streamController?.onControlEvent(event)
    }

    /**
     * A null device is ignored. Any exception thrown while building the request, such as a
     * non-numeric psnId or pin, is logged and reported as a RegistError.
     */
    fun registDevice(device: Community.Device?) {
        if (device != null) {
            try {
                // The numeric PSN id is re-encoded as 8 little-endian bytes in Base64
                val buffer: ByteBuffer =
                    ByteBuffer.allocate(java.lang.Long.SIZE / java.lang.Byte.SIZE)
                        .order(ByteOrder.LITTLE_ENDIAN)
                // Example: psnId "1" becomes the bytes 01 00 00 00 00 00 00 00, which encode as
                // "AQAAAAAAAAA=" plus the newline Base64.DEFAULT appends. The device's psnId is
                // overwritten with this form.
                val psnId = device.psnId.toLong()
                device.psnId = Base64.encodeToString(buffer.putLong(psnId).array(), Base64.DEFAULT)

                // Exactly one of the two ids is non-null: "PS4_LT_7" sends the Base64 text as the
                // online id, and every other type sends the 8 decoded bytes as the account id.
                val psnOnlineId = if (device.type == "PS4_LT_7") device.psnId else null
                val psnAccountId =
                    if (device.type == "PS4_LT_7") null
                    else Base64.decode(device.psnId, Base64.DEFAULT)
                // The isPS5 flag takes priority over the type; unknown type strings also fall back
                // to PS5_1.
                val target: Target = if (!device.isPS5) {
                    when (device.type) {
                        "PS4_LT_7" -> Target.PS4_8
                        "PS4_GE_7" -> Target.PS4_9
                        "PS4_GE_8" -> Target.PS4_10
                        "PS5" -> Target.PS5_1
                        else -> Target.PS5_1
                    }
                } else {
                    Target.PS5_1
                }

                // pin.toInt() throws for non-numeric text, and the catch below handles it.
                val info = RegistInfo(
                    target = target,
                    host = device.host,
                    broadcast = device.broadcast,
                    psnOnlineId = psnOnlineId,
                    psnAccountId = psnAccountId,
                    pin = device.pin.toInt()
                )

                // Only one registration runs at a time.
                this.regist?.stop()
                this.regist = Regist(info, this.log) { event ->
                    Handler(Looper.getMainLooper()).post {
                        when (event) {
                            is RegistEventCanceled -> {
                                flutterApi.notifyDeviceRegistCanceled() {}
                            }

                            is RegistEventFailed -> {
                                flutterApi.notifyDeviceRegistFailed {}
                            }

                            is RegistEventSuccess -> {
                                // The keys are stored with Base64.DEFAULT on the same device
                                // object, and startStream decodes them with the same flags.
                                device.rpRegistKey =
                                    Base64.encodeToString(event.host.rpRegistKey, Base64.DEFAULT)
                                device.rpKey = Base64.encodeToString(event.host.rpKey, Base64.DEFAULT)
                                device.isRegisted = true
                                flutterApi.notifyDeviceRegistSuccess(device) {}
                            }
                        }
                    }
                }
            } catch (throwable: Throwable) {
                Log.e(TAG, "registDevice: ${throwable.message}", throwable)
                flutterApi.notifyRegistError(Community.RegistError()) {}
            }
        }
    }

    fun startDiscover() {
        // isInitDiscover is set only once discoveryActive emits. Until then, another call builds
        // the service again, in place of the one it disposes, instead of resuming.
        if (!this.isInitDiscover) {
            initService()
        } else {
            discoveryManager?.resume()
        }
    }

    @SuppressLint("CheckResult")
    fun startStream(view: TextureView?, device: Community.Device) {
        try {
            if (streamController == null) {
                val profile =
                    ConnectVideoProfile.preset(
                        VideoResolutionPreset.RES_720P,
                        VideoFPSPreset.FPS_30,
                        Codec.CODEC_H264
                    )

                // rpKey is passed as the morning parameter.
                val connectInfo = ConnectInfo(
                    ps5 = device.isPS5,
                    host = device.host,
                    registKey = Base64.decode(device.rpRegistKey, Base64.DEFAULT),
                    morning = Base64.decode(device.rpKey, Base64.DEFAULT),
                    videoProfile = profile
                )

                streamController = StreamController(context, connectInfo)
                // Registered here and unregistered in stopStream.
                streamController!!.input.registerSensorListener()
                if (view != null) {
                    streamController!!.session.attachToTextureView(view)
                }
                // Each state is sent as a name string. Only StreamStateQuit also carries an error
                // code and a message, and unlisted states are dropped.
                streamController!!.session.streamSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { state ->
                        when (state) {
                            is StreamStateIdle -> {
                                val streamState = Community.StreamState()
                                streamState.state = "StreamStateIdle"
                                flutterApi.notifyStreamState(streamState) {}
                            }

                            is StreamStateQuit -> {
                                val streamState = Community.StreamState()
                                streamState.state = "StreamStateQuit"
                                streamState.errorCode = state.reason.value.toLong()
                                streamState.message = state.reason.toString()
                                flutterApi.notifyStreamState(streamState) {}
                            }

                            is StreamStateCreateError -> {
                                val streamState = Community.StreamState()
                                streamState.state = "StreamStateCreateError"
                                flutterApi.notifyStreamState(streamState) {}
                            }

                            is StreamStateLoginPinRequest -> {
                                val streamState = Community.StreamState()
                                streamState.state = "StreamStateLoginPinRequest"
                                flutterApi.notifyStreamState(streamState) {}
                            }

                            is StreamStateConnected -> {
                                val streamState = Community.StreamState()
                                streamState.state = "StreamStateConnected"
                                flutterApi.notifyStreamState(streamState) {}
                            }

                            else -> {
                            }
                        }
                    }

                val vibrator =
                    context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // Each rumble event replaces the previous buzz instead of adding to it.
                streamController!!.session.rumbleSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { event ->
                        val left_motor = event.left.toInt()
                        val right_motor = event.right.toInt()
                        // Example: left 200 and right 100 give 150. Integer division turns left 1
                        // and right 0 into 0, which stops vibration. The cap holds the value at
                        // most 255, the top of createOneShot's amplitude range.
                        val strong_rumble =
                            min(255, (left_motor + right_motor) / 2)

                        // Cancelling first means an event with zero strength stops any buzz still
                        // running.
                        vibrator.cancel()

                        if (strong_rumble == 0) return@subscribe

                        // Before API 26 the strength cannot be set, so the phone vibrates at its
                        // default strength for one second.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(
                                VibrationEffect.createOneShot(
                                    1000L,
                                    strong_rumble
                                )
                            )
                        } else vibrator.vibrate(1000L)
                    }
                // The state and rumble subscriptions are in place before the stream starts, so
                // events emitted from then on reach them.
                streamController!!.initStream()
            } else {
                if (view != null) {
                    streamController!!.session.attachToTextureView(view)
                }
            }
            // Runs after both the new-controller path and the reattach path.
            streamController!!.session.resume()
        } catch (e: Throwable) {
            // Any failure, including decoding missing or malformed keys, is reported as
            // StreamStateCreateError.
            val streamState = Community.StreamState()
            streamState.state = "StreamStateCreateError"
            flutterApi.notifyStreamState(streamState) {}
        }
    }

    fun stopDiscover() {
        // The manager and its subscriptions are kept, so startDiscover can resume them.
        this.discoveryManager?.pause()
    }

    fun stopStream() {
        // Sensors are unregistered before release, and the field is cleared so the next
        // startStream builds a new controller.
        streamController?.input?.unregisterSensorListener()
        streamController?.onRelease()
        streamController = null
    }

    private fun updateDevices(old: MutableList<DiscoveryHost>, new: List<DiscoveryHost>) {
        // Example: old [A, B] and new [B, C] give removed [A] and added [C], and old ends up as
        // [B, C]. Each notification is sent before the list changes.
        val removed = old - new.toSet()
        val added = new - old.toSet()

        removed.forEach {
            this.flutterApi.notifyDeviceRemove(asDevice(it)) {}
            old.remove(it)
        }

        added.forEach {
            this.flutterApi.notifyDeviceFound(asDevice(it)) {}
            old.add(it)
        }
    }
}
