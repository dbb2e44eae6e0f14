// Stand-in for the parts of WebRTC (org.webrtc, a native library with no build for this JVM) that
// draw and play media: EGL, the renderer, tracks and frames. No video is decoded here, so no frame
// ever arrives; the renderer and codec factories only hold what the app hands them.
package org.webrtc

import android.graphics.SurfaceTexture

open class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    companion object {
        @JvmField val CONFIG_PLAIN = IntArray(0)
        @JvmStatic fun create() = EglBase()
    }
}

class GlRectDrawer

class EglRenderer(val name: String) : VideoSink {
    fun init(context: EglBase.Context?, config: IntArray, drawer: GlRectDrawer) {}
    fun createEglSurface(texture: SurfaceTexture) {}
    fun releaseEglSurface(done: Runnable) = done.run()
    fun release() {}
    override fun onFrame(frame: VideoFrame) {}
}

class VideoFrame(val rotatedWidth: Int, val rotatedHeight: Int)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

open class MediaStreamTrack {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    @Volatile var enabled = true
        private set

    fun setEnabled(on: Boolean): Boolean { enabled = on; return true }
}

class VideoTrack : MediaStreamTrack() {
    val sinks = mutableListOf<VideoSink>()
    fun addSink(sink: VideoSink) { sinks.add(sink) }
}

class AudioTrack : MediaStreamTrack()

class MediaStream

class RtpReceiver(private val track: MediaStreamTrack) {
    fun track() = track
}

class RtpTransceiver(val mediaType: MediaStreamTrack.MediaType, val receiver: RtpReceiver) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }
    class RtpTransceiverInit(val direction: RtpTransceiverDirection)
}

class DefaultVideoDecoderFactory(context: EglBase.Context?)

class DefaultVideoEncoderFactory(context: EglBase.Context?, intelVp8: Boolean, h264HighProfile: Boolean)
