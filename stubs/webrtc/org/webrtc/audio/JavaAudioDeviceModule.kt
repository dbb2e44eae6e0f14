// Stand-in for WebRTC's Java audio device module (part of the org.webrtc stand-in, see WebRtc.kt):
// the builder the app calls, and nothing that plays sound.
package org.webrtc.audio

import android.content.Context
import android.media.AudioAttributes

class JavaAudioDeviceModule private constructor() {
    fun release() {}

    class Builder internal constructor() {
        fun setAudioAttributes(attributes: AudioAttributes) = this
        fun setUseStereoOutput(stereo: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder()
    }
}
