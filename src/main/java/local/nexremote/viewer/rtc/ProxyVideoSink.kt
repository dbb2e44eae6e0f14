package local.nexremote.viewer.rtc

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/** Стабильная мишень: кадры пересылаются в текущий target, если он задан. */
class ProxyVideoSink : VideoSink {
    @Volatile var target: VideoSink? = null
    /**
     * With no target set, frames are dropped, so the target can be swapped without re-attaching
     * the sink.
     */
    override fun onFrame(frame: VideoFrame) { target?.onFrame(frame) }
}
