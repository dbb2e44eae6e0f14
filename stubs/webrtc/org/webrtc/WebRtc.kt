// Stand-in for WebRTC's peer connection (org.webrtc, a native library with no build for this JVM),
// with the members the app calls. The data channel is carried for real: the remote description or
// an ICE candidate names a host and port, and the transport is a TCP socket to it, one JSON message
// a line. The connection state follows that socket: CONNECTED when it opens, FAILED when it cannot
// open, DISCONNECTED when it is lost. getStats reports the bytes counted on it.
package org.webrtc

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.Executors
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Each builder setter takes its argument and drops it, so the audio module, codec factories and
 * options never reach a connection, unlike WebRTC, where the factory's connections use them.
 */
class PeerConnectionFactory private constructor() {
    class Options
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(adm: JavaAudioDeviceModule) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setOptions(options: Options) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)

    companion object {
        // Does nothing here, whereas WebRTC's initialize loads and sets up its native library
        // before any factory can be built.
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints

class CandidatePairChangeEvent

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onCreateFailure(error: String)
    fun onSetSuccess()
    fun onSetFailure(error: String)
}

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class DataChannel internal constructor(val label: String, private val pc: PeerConnection) {
    class Init { @JvmField var ordered = true }
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }
    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    @Volatile internal var state = State.CONNECTING
    @Volatile internal var observer: Observer? = null

    fun registerObserver(o: Observer) { observer = o }
    fun unregisterObserver() { observer = null }
    fun dispose() { state = State.CLOSED }
    fun state() = state
    fun send(buffer: Buffer): Boolean {
        if (state != State.OPEN) return false
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        return pc.write(bytes)
    }
}

class PeerConnection internal constructor(config: RTCConfiguration, private val observer: Observer) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class TcpCandidatePolicy { ENABLED, DISABLED }
    enum class KeyType { RSA, ECDSA }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(v: String) = apply { username = v }
            fun setPassword(v: String) = apply { password = v }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
        var bundlePolicy = BundlePolicy.BALANCED
        var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        var keyType = KeyType.ECDSA
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onConnectionChange(newState: PeerConnectionState)
        fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent)
        fun onTrack(transceiver: RtpTransceiver)
    }

    // Callbacks run on this thread, as WebRTC's own run on its signalling thread.
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "rtc-stand-in").apply { isDaemon = true } }
    private val transceivers = mutableListOf<RtpTransceiver>()
    private val channels = mutableListOf<DataChannel>()
    private var ufrag = newUfrag()
    private var local: SessionDescription? = null
    private var tracksAnnounced = false
    @Volatile private var state = PeerConnectionState.NEW
    @Volatile private var socket: Socket? = null
    @Volatile private var out: OutputStream? = null
    @Volatile private var bytesReceived = 0L
    @Volatile private var disposed = false

    val localDescription: SessionDescription get() = local!!

    fun connectionState() = state

    /**
     * The init's direction is ignored: the offer marks every media section recvonly, where WebRTC
     * writes the direction the init asked for.
     */
    fun addTransceiver(type: MediaStreamTrack.MediaType, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver {
        val track = if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) VideoTrack() else AudioTrack()
        return RtpTransceiver(type, RtpReceiver(track)).also { transceivers.add(it) }
    }

    fun createDataChannel(label: String, init: DataChannel.Init) = DataChannel(label, this).also { channels.add(it) }

    fun createOffer(obs: SdpObserver, constraints: MediaConstraints) = worker.execute {
        val sdp = StringBuilder("v=0\r\no=- ${ufrag.hashCode().toUInt()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        transceivers.forEachIndexed { i, t ->
            if (t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:$i\r\na=rtpmap:96 H264/90000\r\n")
            } else {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:$i\r\na=rtpmap:111 opus/48000/2\r\n")
                    .append("a=fmtp:111 minptime=10;useinbandfec=1\r\n")
            }
            sdp.append("a=ice-ufrag:$ufrag\r\na=recvonly\r\n")
        }
        channels.forEach { sdp.append("m=application 9 TCP webrtc-datachannel\r\na=mid:${it.label}\r\na=ice-ufrag:$ufrag\r\n") }
        obs.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp.toString()))
    }

    fun setLocalDescription(obs: SdpObserver, desc: SessionDescription) = worker.execute {
        local = desc
        obs.onSetSuccess()
    }

    fun setRemoteDescription(obs: SdpObserver, desc: SessionDescription) = worker.execute {
        obs.onSetSuccess()
        if (!tracksAnnounced) { tracksAnnounced = true; transceivers.forEach { observer.onTrack(it) } }
        desc.description.lineSequence().firstOrNull { it.startsWith("a=candidate:") }?.let { connect(it.removePrefix("a=")) }
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean { worker.execute { connect(candidate.sdp) }; return true }

    /** A new ICE generation: the next answer's candidate opens a new transport. */
    fun restartIce() = worker.execute { ufrag = newUfrag() }

    /** The ICE servers don't matter to a loopback transport. */
    fun setConfiguration(config: RTCConfiguration) = true

    fun getStats(callback: RTCStatsCollectorCallback) = worker.execute {
        val ts = System.currentTimeMillis() * 1000.0
        // framesPerSecond is always 0, and bytesReceived counts the data channel's line bytes,
        // whereas WebRTC's inbound-rtp stats describe received video.
        val stats = listOf(
            RTCStats(ts, "inbound-rtp", "IV", mapOf("kind" to "video", "framesPerSecond" to 0, "bytesReceived" to bytesReceived)),
            RTCStats(ts, "candidate-pair", "CP", mapOf("nominated" to (state == PeerConnectionState.CONNECTED),
                "state" to "succeeded", "localCandidateId" to "LC")),
            RTCStats(ts, "local-candidate", "LC", mapOf("candidateType" to "host")),
        )
        callback.onStatsDelivered(RTCStatsReport(ts, stats.associateBy { it.id }))
    }

    fun dispose() {
        disposed = true
        state = PeerConnectionState.CLOSED
        try { socket?.close() } catch (_: Exception) {}
        worker.shutdown()
    }

    internal fun write(bytes: ByteArray): Boolean = try {
        val o = out ?: throw IllegalStateException("no transport")
        synchronized(o) { o.write(bytes + '\n'.code.toByte()); o.flush() }
        true
    } catch (_: Exception) { false }

    // "candidate:<foundation> <component> <transport> <priority> <host> <port> typ <type>"
    private fun connect(candidate: String) {
        val f = candidate.trim().split(' ')
        // Only the first usable candidate opens a transport, and later ones are dropped while it
        // connects or is connected, unlike ICE in WebRTC, which checks every candidate pair.
        if (disposed || f.size < 6 || state == PeerConnectionState.CONNECTED || state == PeerConnectionState.CONNECTING) return
        val host = f[4]; val port = f[5].toIntOrNull() ?: return
        setState(PeerConnectionState.CONNECTING)
        val s = Socket()
        try {
            s.connect(InetSocketAddress(host, port), 5000)
            s.tcpNoDelay = true
        } catch (_: Exception) {
            setState(PeerConnectionState.FAILED); return
        }
        socket = s; out = s.getOutputStream()
        setState(PeerConnectionState.CONNECTED)
        channels.forEach { it.state = DataChannel.State.OPEN; it.observer?.onStateChange() }
        Thread({ read(s) }, "rtc-stand-in-rx").apply { isDaemon = true }.start()
    }

    private fun read(s: Socket) {
        try {
            val reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
            while (true) {
                val line = reader.readLine() ?: break
                val bytes = line.toByteArray(Charsets.UTF_8)
                bytesReceived += bytes.size + 1
                // Every message goes to every data channel and always as text, since send drops
                // the binary flag, whereas WebRTC delivers each message to its own channel with
                // its flag.
                channels.forEach { it.observer?.onMessage(DataChannel.Buffer(ByteBuffer.wrap(bytes), false)) }
            }
        } catch (_: Exception) {}
        if (disposed || socket !== s) return
        worker.execute {
            socket = null; out = null
            channels.forEach { it.state = DataChannel.State.CLOSED; it.observer?.onStateChange() }
            setState(PeerConnectionState.DISCONNECTED)
        }
    }

    private fun setState(st: PeerConnectionState) {
        if (disposed) return
        state = st
        observer.onConnectionChange(st)
    }

    private fun newUfrag() = UUID.randomUUID().toString().take(8)
}
