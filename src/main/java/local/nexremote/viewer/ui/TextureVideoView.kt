/*
 * Draws WebRTC video into a TextureView. Frames reach onFrame on the sink's thread and are passed
 * to an EglRenderer, which draws onto an EGL surface built from the view's SurfaceTexture. init
 * sets up the renderer and registers the view as its own surface listener. When the rotated frame
 * size changes, onFrame stores it in volatile fields and posts a resize to the UI thread. The
 * resize rebuilds the EGL surface at the new buffer size and reports the size through onFrameSize.
 */
package local.nexremote.viewer.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * TextureView that renders incoming WebRTC video frames through an EglRenderer.
 */
class TextureVideoView(context: Context) : TextureView(context),
    TextureView.SurfaceTextureListener, VideoSink {

    private val renderer = EglRenderer("rc-video")
    /**
     * Set and cleared only in the surface callbacks, so resizeBuffer never rebuilds a surface that
     * does not exist.
     */
    private var surfaceReady = false
    @Volatile private var frameW = 0
    @Volatile private var frameH = 0

    /** Called with the frame size after it changes. */
    var onFrameSize: ((Int, Int) -> Unit)? = null

    fun init(eglContext: EglBase.Context) {
        renderer.init(eglContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
        surfaceTextureListener = this
        isOpaque = false
    }

    fun release() {
        renderer.release()
    }

    override fun onFrame(frame: VideoFrame) {
        val w = frame.rotatedWidth
        val h = frame.rotatedHeight
        if (w != frameW || h != frameH) {
            frameW = w
            frameH = h
            post { resizeBuffer() }
        }
        renderer.onFrame(frame)
    }

    // keeps the SurfaceTexture buffer size in step with the frame size
    // by recreating the EGL surface after a size change.
    private fun resizeBuffer() {
        val st = surfaceTexture
        // If there is no surface yet, the resize is skipped, but the size is still reported.
        // onSurfaceTextureAvailable later applies the stored size.
        if (st != null && surfaceReady && frameW > 0) {
            val done = CountDownLatch(1)
            renderer.releaseEglSurface { done.countDown() }
            // Waits up to 500 ms for the renderer thread to drop the old surface before the buffer
            // size changes. After the timeout it carries on regardless.
            done.await(500, TimeUnit.MILLISECONDS)
            st.setDefaultBufferSize(frameW, frameH)
            renderer.createEglSurface(st)
        }
        onFrameSize?.invoke(frameW, frameH)
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        // Frames may arrive before the surface exists, so the buffer is sized to the last frame
        // before the EGL surface is created.
        if (frameW > 0) st.setDefaultBufferSize(frameW, frameH)
        renderer.createEglSurface(st)
        surfaceReady = true
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        surfaceReady = false
        val done = CountDownLatch(1)
        renderer.releaseEglSurface { done.countDown() }
        done.await(500, TimeUnit.MILLISECONDS)
        // Returning true tells TextureView that it may release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
