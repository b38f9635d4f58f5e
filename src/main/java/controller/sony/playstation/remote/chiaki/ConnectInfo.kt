/*
 * Describes what a stream connects with: the console's address and registration keys, plus a video
 * profile built from fixed presets.
 */
package controller.sony.playstation.remote.chiaki

enum class Codec {
    CODEC_H264
}

enum class VideoResolutionPreset(val width: Int, val height: Int, val bitrate: Int) {
    RES_720P(1280, 720, 10000)
}

enum class VideoFPSPreset(val value: Int) {
    FPS_30(30)
}

data class ConnectVideoProfile(val width: Int, val height: Int, val maxFPS: Int, val bitrate: Int, val codec: Codec) {
    companion object {
        /**
         * Width, height and bitrate come from the resolution and the frame rate from fps, so
         * RES_720P with FPS_30 gives 1280×720 at 30 with bitrate 10000.
         */
        fun preset(resolution: VideoResolutionPreset, fps: VideoFPSPreset, codec: Codec) =
            ConnectVideoProfile(resolution.width, resolution.height, fps.value, resolution.bitrate, codec)
    }
}

/**
 * What a session needs to reach a registered console: its keys from the registration.
 */
class ConnectInfo(
    val ps5: Boolean,
    val host: String,
    val registKey: ByteArray,
    val morning: ByteArray,
    val videoProfile: ConnectVideoProfile
)
