/*
 * Builds one process-wide WebRTC setup: a shared EGL context and a PeerConnectionFactory whose
 * audio module plays stereo media and whose video codecs use that EGL context. init must run
 * before egl or factory is read, since both are lateinit; it is synchronized and returns early
 * once done, so repeat calls are no-ops.
 */
package local.nexremote.viewer.rtc

import android.content.Context
import android.media.AudioAttributes
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/** Единый EGL-контекст и фабрика PeerConnection. Audio Device Module собирается с
 *  USAGE_MEDIA/CONTENT_MUSIC и стерео-выходом. */
object RtcEngine {
    lateinit var egl: EglBase; private set
    lateinit var factory: PeerConnectionFactory; private set
    private var initialized = false

    @Synchronized
    fun init(context: Context) {
        // Guards against creating a second factory and EGL context.
        if (initialized) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions())
        egl = EglBase.create()
        val adm = JavaAudioDeviceModule.builder(context.applicationContext)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setUseStereoOutput(true).createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setOptions(PeerConnectionFactory.Options())
            .createPeerConnectionFactory()
        adm.release()
        initialized = true
    }
}
