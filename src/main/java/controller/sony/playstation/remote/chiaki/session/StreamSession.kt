/*
 * Owns at most one native stream session at a time and turns its events into two streams. Stream
 * states are replayed to late subscribers, while rumble events go only to current subscribers. The
 * surface and the input callback may arrive before or after the session exists: setSurface and the
 * init block forward them to whichever session is current. resume creates and starts a session,
 * and shutdown stops it and returns to idle.
 */
package controller.sony.playstation.remote.chiaki.session

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import controller.sony.playstation.remote.chiaki.ChiakiNative
import controller.sony.playstation.remote.chiaki.ConnectInfo
import controller.sony.playstation.remote.chiaki.ConnectedEvent
import controller.sony.playstation.remote.chiaki.CreateError
import controller.sony.playstation.remote.chiaki.Event
import controller.sony.playstation.remote.chiaki.LoginPinRequestEvent
import controller.sony.playstation.remote.chiaki.QuitEvent
import controller.sony.playstation.remote.chiaki.RumbleEvent
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * One stream from a console: its state starts idle, and the controller state of [input] goes to the
 * running session on every change.
 */
class StreamSession(val connectInfo: ConnectInfo, val logVerbose: Boolean, val input: StreamInput) {
    private var session: ChiakiNative.Session? = null
    private var surface: Surface? = null
    /**
     * toSerialized orders onNext calls that come from different threads, and the Idle default
     * gives every subscriber a state at once.
     */
    val streamSubject: Subject<StreamState> = BehaviorSubject.createDefault<StreamState>(StreamStateIdle).toSerialized()
    val rumbleSubject: Subject<RumbleEvent> = PublishSubject.create<RumbleEvent>().toSerialized()

    init {
        // Before resume or after shutdown the session is null, so controller changes are dropped
        // here; resume sends the current state itself.
        input.controllerStateChangedCallback = { state -> session?.let { ChiakiNative.sessionSetControllerState(it, state) } }
    }

    /** Creates and starts the session if none runs. */
    fun resume() {
        // Calling resume again while a session exists does nothing, so this class never runs two
        // sessions.
        if (session != null) return
        try {
            val session = ChiakiNative.sessionCreate(connectInfo, logVerbose, ::eventCallback)
            // The session is stored before start, so controller callbacks that fire during start
            // already reach it.
            this.session = session
            // The surface may still be null here; setSurface hands over the real one once the view
            // has it.
            ChiakiNative.sessionSetSurface(session, surface)
            ChiakiNative.sessionStart(session)
            // The callback fires only on later changes, so the state already held is sent now.
            ChiakiNative.sessionSetControllerState(session, input.controllerState)
        } catch (e: CreateError) {
            // If sessionCreate throws, the session stays null and a later resume tries again.
            streamSubject.onNext(StreamStateCreateError(e))
        }
    }

    fun shutdown() {
        session?.let { ChiakiNative.sessionStop(it) }
        session = null
        streamSubject.onNext(StreamStateIdle)
    }

    /** The session draws on the view's surface once it is available. */
    fun attachToTextureView(textureView: TextureView) {
        // This covers a view whose texture already exists; the listener below fires only for later
        // changes.
        textureView.surfaceTexture?.let { setSurface(Surface(it)) }
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) =
                setSurface(Surface(texture))

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                // The surface is cleared first so the session stops using the old one, and
                // returning true lets TextureView release the texture itself.
                setSurface(null)
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
        }
    }

    private fun setSurface(surface: Surface?) {
        this.surface = surface
        session?.let { ChiakiNative.sessionSetSurface(it, surface) }
    }

    private fun eventCallback(event: Event) {
        when (event) {
            is ConnectedEvent -> streamSubject.onNext(StreamStateConnected)
            is LoginPinRequestEvent -> streamSubject.onNext(StreamStateLoginPinRequest)
            is QuitEvent -> streamSubject.onNext(StreamStateQuit(event.reason))
            is RumbleEvent -> rumbleSubject.onNext(event)
        }
    }
}
