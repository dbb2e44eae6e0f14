package local.nexremote.viewer.rtc

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import local.nexremote.viewer.net.Crypto
import local.nexremote.viewer.net.SignalClient
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Owns the WebRTC lifecycle toward a single agent: signaling connection,
 * handshake, peer connection, video sink, input and control data channel,
 * runtime controls (quality / sound / clipboard / display switching),
 * heartbeat, stats and reconnect.
 *
 * All mutable state is confined to [ex] (a single thread); UI state is
 * published through [state].
 *
 * Every timer body is wrapped in try/catch (guarded{}), so one bad iteration
 * can never kill the 1 s stats or heartbeat loop.
 */
class ViewerSession(
    serverUrl: String,
    private val agentId: String,
    private val password: String,
    private val deviceName: String
) {
    companion object {
        private const val TAG = "ViewerSession"
        /** Max clipboard item size. */
        const val CLIP_MAX = 100_000
    }

    // ── observable state (the screen / main UI) ──
    /** Single-thread executor = every piece of session state is confined to ONE thread. */
    private val ex = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "rc-session") }
    private val main = Handler(Looper.getMainLooper())

    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state
    val videoSink = ProxyVideoSink()

    /** Viewer-pushed cursor. Called on the main thread. */
    @Volatile var onCursor: ((cx: Float, cy: Float) -> Unit)? = null

    /** Called on the MAIN thread when the agent sends a clipboard item. */
    @Volatile var onClip: ((String) -> Unit)? = null

    // ── mutable session core (ALL touched only on [ex]) ──
    private val sid = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private var ice: List<PeerConnection.IceServer> = emptyList()
    private var pcSeq = 0
    private var pcId: String? = null
    internal var pc: PeerConnection? = null
    @Volatile private var dc: DataChannel? = null
    @Volatile private var remoteAudio: AudioTrack? = null

    private var connected = false
    private var everConnected = false
    private var attempt = 0
    private var authed = false
    private var agentOnline: Boolean? = null   // true/false/null(unknown)
    private var needRouteRefresh = false
    private var offerSeq = 0
    private var halted = false                 // no-recovery terminal states (bad password)
    private var noNetwork = false

    // timers (all scheduled on [ex])
    private var statsTask: ScheduledFuture<*>? = null
    private var hbTask: ScheduledFuture<*>? = null
    private var watchdog: ScheduledFuture<*>? = null
    private var discTask: ScheduledFuture<*>? = null
    private var lostTask: ScheduledFuture<*>? = null
    private var prevBytes = 0L
    private var prevBytesTs = 0.0
    internal var lastPong = 0L

    @Volatile private var stopped = false

    private val signal: SignalClient = SignalClient(
        serverUrl,
        ex,
        { JSONObject().put("t", "hello").put("role", "viewer") },
        { this.onSignal(it) },
        { st ->
            if (st != SignalClient.State.OPEN && !connected && !halted) {
                status("Нет связи с сервером", "переподключаюсь…")
            }
        },
    )

    // ── lifecycle ──

    fun start() {
        signal.start()
        // Fixed delay, so a slow iteration pushes the next one back instead of letting runs pile
        // up.
        hbTask = ex.scheduleWithFixedDelay({ guarded("heartbeat") { heartbeat() } }, 1, 1, TimeUnit.SECONDS)
        statsTask = ex.scheduleWithFixedDelay({ guarded("stats") { pollStats() } }, 1, 1, TimeUnit.SECONDS)
    }

    fun stop() {
        stopped = true
        ex.execute {
            // bye is queued before the signaling link is stopped so the agent can drop the
            // session.
            sig(JSONObject().put("type", "bye"))
            hbTask?.cancel(false); statsTask?.cancel(false)
            watchdog?.cancel(false); discTask?.cancel(false); lostTask?.cancel(false)
            closePc()
            signal.stop()
            // Let the queued cleanup run, then idle out.
            ex.schedule({ ex.shutdown() }, 500, TimeUnit.MILLISECONDS)
        }
        // Runs on the caller's thread rather than ex, so the sink is detached even if the queue is
        // still busy.
        videoSink.target = null // immediate: never leave a released surface attached
    }

    /** Network change callback; handled on the session thread. */
    fun onNetworkChanged() = post {
        Log.i(TAG, "network changed")
        noNetwork = false; lostTask?.cancel(false)
        needRouteRefresh = true
        signal.kick()
        watchdog?.cancel(false)
        // A network change re-arms a 10 s watchdog in case "welcome" never arrives.
        watchdog = ex.schedule({ restart("watchdog") }, 10, TimeUnit.SECONDS)
    }

    /** No network at all: after a short delay settle into "нет сети". */
    fun onNetworkLost() = post {
        Log.i(TAG, "network lost")
        if (halted) return@post
        noNetwork = true
        lostTask?.cancel(false)
        lostTask = ex.schedule({
            if (noNetwork && !stopped) {
                discTask?.cancel(false)
                // Cancels a pending ICE restart so its overlay wording doesn't replace "no
                // network".
                setDown("Нет сети на телефоне", "подключусь, как только она появится")
            }
        }, 1500, TimeUnit.MILLISECONDS)
    }

    // ── control surface (called from the UI thread) ──
    // Runtime controls are re-applied whenever the data channel (re)opens.

    @Volatile var quality: String = "detail"
        set(v) {
            field = v
            // The UI state update goes through ex, while send runs directly on the caller's
            // thread.
            post { update { it.copy(quality = v) } }
            send(JSONObject().put("t", "quality").put("hint", v))
        }

    @Volatile var sound: Boolean = true
        set(v) {
            field = v
            post { update { it.copy(sound = v) } }
            // remoteAudio may be null or already disposed when this runs from the UI thread.
            try { remoteAudio?.setEnabled(v) } catch (e: Exception) {}
            send(JSONObject().put("t", "audio").put("on", v))
        }

    @Volatile var clipboard: Boolean = true
        set(v) {
            field = v
            post { update { it.copy(clipboard = v) } }
            send(JSONObject().put("t", "clipboard").put("on", v))
        }

    /** Push a clipboard item to the agent. */
    fun sendClip(text: String): Boolean {
        // The limit counts UTF-16 chars, not bytes. Over-limit text returns false instead of being
        // truncated.
        if (!clipboard || text.length > CLIP_MAX) return false
        return send(JSONObject().put("t", "clip").put("text", text))
    }

    fun switchDisplay(index: Int) {
        send(JSONObject().put("t", "display").put("index", index))
    }

    // ── control-channel send ──

    fun send(msg: JSONObject): Boolean {
        val d = dc ?: return false
        if (d.state() != DataChannel.State.OPEN) return false
        val bytes = msg.toString().toByteArray(Charsets.UTF_8)
        // binary=false sends the JSON as a text message. This returns false if the channel is gone
        // or not OPEN.
        return d.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
    }

    // ── helpers ──

    private fun guarded(what: String, block: () -> Unit) {
        try { block() } catch (e: Throwable) { Log.e(TAG, "$what failed", e) }
    }

    /** Run [block] on the session thread (safe from any thread; no-op after stop). */
    internal fun post(block: () -> Unit) {
        // After stop() the executor is shut down, so execute can throw RejectedExecutionException.
        // That is swallowed here.
        if (stopped) return
        try { ex.execute(block) } catch (e: Exception) {}
    }

    private fun update(f: (SessionState) -> SessionState) { _state.value = f(_state.value) }
    private fun status(title: String, sub: String = "") = update { it.copy(title = title, sub = sub) }

    internal fun sig(data: JSONObject) =
        signal.send(JSONObject().put("t", "sig").put("to", agentId).put("sid", sid).put("data", data))

    // ── signaling ──

    internal fun onSignal(m: JSONObject) {
        if (stopped || halted) return
        when (m.optString("t")) {
            "welcome" -> {
                ice = parseIce(m.optJSONArray("ice"))
                signal.send(JSONObject().put("t", "watch").put("id", agentId))
                // A pending route refresh forces a restart even while connected.
                val fresh = needRouteRefresh; needRouteRefresh = false
                // needRouteRefresh, set by a network change, forces a restart even on a live call
                // so ICE picks up the new route.
                if (fresh || !connected) restart("signal-up", reset = true, force = fresh)
            }
            "presence" -> {
                if (m.optString("id") != agentId) return
                val was = agentOnline
                val online = m.optBoolean("online")
                agentOnline = online
                if (!online && !connected) status("Компьютер не в сети", "подключусь, как только он появится")
                // Agent just came back: build right away, no 10 s watchdog wait.
                if (online && was == false && !connected) restart("agent-online", reset = true)
            }
            "sig-error" -> {
                if (m.optString("reason") == "offline") {
                    agentOnline = false
                    if (!connected) status("Компьютер не в сети", "подключусь, как только он появится")
                }
            }
            "sig" -> m.optJSONObject("data")?.let { onPeer(it) }
        }
    }

    private fun onPeer(d: JSONObject) {
        when (d.optString("type")) {
            "auth-required" -> { authed = false; handshake() }
            "auth-ok" -> {
                authed = true
                if (!connected) status(
                    if (everConnected) "Переподключение…" else "Подключение…",
                    "пароль принят, соединяюсь с компьютером"
                )
                // A missing "screens" array keeps the previous list.
                parseScreens(d.optJSONArray("screens"))?.let { list -> update { it.copy(screens = list) } }
                newPc()
            }
            "challenge" -> {
                status("Проверка пароля…")
                update { it.copy(pcName = d.optString("name")) }
                val proof = Crypto.proof(
                    password,
                    d.getString("salt"), d.getInt("iter"), d.getString("nonce"), sid
                )
                sig(JSONObject().put("type", "auth").put("proof", proof))
            }
            "auth-fail" -> when (d.optString("reason")) {
                "locked" -> {
                    status("Слишком много попыток", "повтор через минуту")
                    watchdog?.cancel(false)
                    // This waits 61 s, just past the one-minute lockout shown to the user.
                    watchdog = ex.schedule({ restart("locked", reset = true) },
                        61L, TimeUnit.SECONDS)
                }
                "bad" -> {
                    // Wrong password never resolves by retrying — halt and show the error.
                    halted = true
                    watchdog?.cancel(false)
                    update { it.copy(fatal = "Неверный пароль") }
                }
                else -> handshake() // any other reason: retry the handshake
            }
            "answer" -> {
                val p = pc ?: return
                // A replaced PC keeps its observer, so an answer is applied only if its pcId names
                // the PC now held; otherwise it would be set on the wrong connection.
                if (d.optString("pcId") != pcId) return // stale answer from a replaced PC
                // offerSeq is bumped for every offer, including ICE-restart offers on the same PC,
                // so an answer carrying an older seq belongs to a superseded negotiation. An
                // answer without "seq" is still accepted.
                if (d.has("seq") && d.optInt("seq") != offerSeq) return // older renegotiation
                p.setRemoteDescription(SdpAdapter("setRemote"),
                    SessionDescription(SessionDescription.Type.ANSWER, d.getString("sdp")))
            }
            "ice" -> {
                val p = pc ?: return
                if (d.optString("pcId") != pcId) return
                val c = d.optJSONObject("candidate") ?: return
                val cand = c.optString("candidate")
                if (cand.isEmpty()) return
                p.addIceCandidate(IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), cand))
            }
        }
    }

    /** Sends connect to (re)open a session. */
    private fun handshake() = sig(JSONObject().put("type", "connect").put("name", deviceName))

    // ── peer connection ──

    private fun rtcConfig(): PeerConnection.RTCConfiguration =
        PeerConnection.RTCConfiguration(ice).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            keyType = PeerConnection.KeyType.ECDSA
        }

    private fun closePc() {
        val p = pc
        val d = dc
        // References are cleared before dispose. Observer callbacks check pc/pcId, so anything the
        // old PC still emits is dropped.
        pc = null; dc = null; remoteAudio = null // callbacks from the disposed PC are ignored by identity
        // The next PC counts its received bytes from zero, so its first stats sample only seeds.
        prevBytes = 0L; prevBytesTs = 0.0
        try { d?.unregisterObserver(); d?.dispose() } catch (e: Exception) {}
        try { p?.dispose() } catch (e: Exception) {}
    }

    private fun newPc() {
        // Any earlier PC is disposed first, so at most one PC exists at a time.
        closePc()
        // The old PC is closing, not failing — cancel the disconnect timer so it
        // can't false-fire restart("ice-disconnected") against the replacement.
        discTask?.cancel(false)
        // Ids look like "a1b2c3-4": the first 6 hex chars of sid, then a counter that only grows
        // for the session's lifetime. An id is never reused, so stale callbacks never match.
        val id = sid.take(6) + "-" + (++pcSeq)
        pcId = id
        val p = RtcEngine.factory.createPeerConnection(rtcConfig(), PcObserver(id))
        // On failure pc stays null. The armed watchdog later re-handshakes through restart.
        if (p == null) { Log.e(TAG, "createPeerConnection failed"); return }
        pc = p
        p.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        p.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY))
        // Created before the offer so the data channel is part of the first SDP. Ordered delivery
        // keeps input events in sequence.
        attachDc(p.createDataChannel("input", DataChannel.Init().apply { ordered = true }))
        sendOffer(iceRestart = false)
    }

    private fun sendOffer(iceRestart: Boolean) {
        val p = pc ?: return
        if (iceRestart) p.restartIce()
        p.createOffer(object : SdpAdapter("createOffer") {
            override fun onCreateSuccess(desc: SessionDescription) {
                post {
                    // createOffer completes on a WebRTC thread. The result is re-posted to the
                    // session thread and checked by identity, because closePc or newPc may have
                    // run in between.
                    if (pc !== p) return@post // stale PC (closed or replaced while we waited)
                    // The sequence is taken only after the stale-PC check, so a dropped offer
                    // never consumes a number. The value is captured here because a later offer
                    // may bump offerSeq before setLocal completes.
                    val capturedSeq = ++offerSeq
                    p.setLocalDescription(object : SdpAdapter("setLocal") {
                        override fun onSetSuccess() = post {
                            if (pc !== p) return@post
                            sig(JSONObject()
                                .put("type", "offer").put("pcId", pcId)
                                .put("seq", capturedSeq)
                                .put("sdp", p.localDescription.description)
                                .put("display", _state.value.display))
                        }
                    }, SessionDescription(desc.type, stereoOpus(desc.description)))
                }
            }
        }, MediaConstraints())
    }

    /** Adds stereo=1 to the fmtp line of the stereo Opus payload type. */
    private fun stereoOpus(sdp: String): String {
        // Only the first opus/48000/2 payload type is used. If there is none, the SDP is returned
        // unchanged.
        val m = Regex("a=rtpmap:(\\d+) opus/48000/2", RegexOption.IGNORE_CASE).find(sdp) ?: return sdp
        val pt = m.groupValues[1]
        val fm = Regex("""a=fmtp:$pt ([^\r\n]*)""")
        // For example, "a=fmtp:111 minptime=10" becomes "a=fmtp:111 minptime=10;stereo=1". A line
        // that already contains stereo=1 is left untouched.
        return fm.replace(sdp) { mr ->
            if (mr.groupValues[1].contains("stereo=1")) mr.value else "${mr.value};stereo=1"
        }
    }

    // ── connection health ──

    private fun onPcState(st: PeerConnection.PeerConnectionState) {
        if (stopped) return
        Log.i(TAG, "pc state $st")
        when (st) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                lastPong = System.currentTimeMillis()
                watchdog?.cancel(false); discTask?.cancel(false)
                markConnected()
            }
            PeerConnection.PeerConnectionState.DISCONNECTED -> {
                setDown("Связь прервалась", "переподключаюсь…")
                discTask?.cancel(false)
                // DISCONNECTED often recovers by itself, so the restart waits 2 s. CONNECTED
                // cancels this timer.
                discTask = ex.schedule({ restart("ice-disconnected") }, 2, TimeUnit.SECONDS)
            }
            PeerConnection.PeerConnectionState.FAILED -> {
                setDown("Связь прервалась", "переподключаюсь…")
                // FAILED does not recover without renegotiation, so it restarts immediately.
                restart("ice-failed")
            }
            else -> {}
        }
    }

    /**
     * Hard-switch the UI to the disconnect overlay with the given wording,
     * UNLESS the phone itself has no network, which is reported
     * truthfully ("Нет сети на телефоне").
     */
    private fun setDown(title: String, sub: String) {
        connected = false
        // While the phone has no network, any caller's wording is replaced by the no-network text.
        val t = if (noNetwork) "Нет сети на телефоне" else title
        val s = if (noNetwork) "подключусь, как только она появится" else sub
        update { it.copy(connected = false, title = t, sub = s, rttMs = null) }
    }

    private fun markConnected() {
        connected = true; noNetwork = false; everConnected = true; attempt = 0
        update { it.copy(connected = true, title = "", sub = "") }
        // Data-channel settings replay (quality/audio/clipboard) lives in the
        // dc open handler.
    }

    /**
     * Alive means a CONNECTED PC and a pong, or a dc open or CONNECTED event, within the last 3 s.
     */
    private fun isAlive(): Boolean =
        pc?.connectionState() == PeerConnection.PeerConnectionState.CONNECTED &&
            System.currentTimeMillis() - lastPong < 3000L

    private fun restart(why: String, reset: Boolean = false, force: Boolean = false) {
        if (stopped || halted) return
        if (reset) attempt = 0
        discTask?.cancel(false); watchdog?.cancel(false)
        // Liveness needs both a CONNECTED PC and a recent pong.
        val alive = isAlive()
        // Healing the flag before the force check lets a forced restart still count the call as
        // up, so the overlay is not shown.
        if (alive && !connected) markConnected() // nothing closed → no pointless negotiation
        // A live call is left alone unless force is set (route refresh or heartbeat silence).
        if (alive && !force) return
        attempt++
        Log.i(TAG, "restart($why) attempt $attempt alive=$alive")
        if (!alive) {
            if (connected) setDown("Связь прервалась", "переподключаюсь…")
            if (!noNetwork) status(
                if (everConnected) "Переподключение…" else "Подключение…",
                if (attempt > 1) "попытка $attempt" else ""
            )
        }
        // Retry later; back off after 6 attempts.
        watchdog = ex.schedule({ restart("watchdog") }, if (attempt > 6) 15L else 10L, TimeUnit.SECONDS)
        // Without a ready signaling link nothing can be sent. The "welcome" handler restarts once
        // the link comes up.
        if (!signal.ready) return
        // attempt is still counted and the watchdog still armed, so the backoff keeps growing
        // while the agent is offline.
        if (agentOnline == false) return // offline: a rebuild can't help; the presence→true wake does (no watchdog wait)
        try {
            val p = pc
            // The first two attempts on a live, authed PC try an ICE restart. From the third
            // attempt on, or with no PC or no auth, the PC is thrown away and auth starts over.
            if (p == null || !authed || (!alive && attempt > 2)) {
                // No PC, lost auth, or judged dead: a fresh PC only goes
                // through a full re-handshake.
                closePc(); authed = false; handshake()
            } else {
                // ICE restart keeps the existing PC.
                p.setConfiguration(rtcConfig())
                sendOffer(iceRestart = true)
            }
        } catch (e: Exception) { Log.w(TAG, "restart failed", e) }
    }

    private fun attachDc(d: DataChannel) {
        dc = d
        d.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {
                // The settings are replayed on every OPEN because the agent does not keep them
                // across channel or PC replacement.
                if (d.state() == DataChannel.State.OPEN) post {
                    // Fresh/reopened channel: replay the current settings.
                    lastPong = System.currentTimeMillis()
                    send(JSONObject().put("t", "quality").put("hint", quality))
                    send(JSONObject().put("t", "audio").put("on", sound))
                    send(JSONObject().put("t", "clipboard").put("on", clipboard))
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                // Copy the buffer before it is reused.
                val bytes = ByteArray(buffer.data.remaining()); buffer.data.get(bytes)
                // Malformed or non-JSON messages are silently dropped.
                val m = try { JSONObject(String(bytes, Charsets.UTF_8)) } catch (e: Exception) { return }
                // viewer-pushed cursor is latency-sensitive: hop straight to main, no session thread
                if (m.optString("t") == "cur") {
                    // The callback is read once, so a concurrent reset to null cannot race the
                    // post.
                    val cb = onCursor ?: return
                    val cx = m.optDouble("x").toFloat(); val cy = m.optDouble("y").toFloat()
                    main.post { cb(cx, cy) }
                } else {
                    post { onDcMessage(m) }
                }
            }
        })
    }

    internal fun onDcMessage(m: JSONObject) {
        when (m.optString("t")) {
            "pong" -> {
                lastPong = System.currentTimeMillis()
                // This is a round trip measured entirely on the viewer clock, in ms. It relies on
                // the agent echoing the ping's ts unchanged; a missing ts gives 0 and a huge
                // value.
                update { it.copy(rttMs = (System.currentTimeMillis() - m.optLong("ts")).toInt()) }
                // A pong IS proof of life: if we were marked down while the PC is
                // CONNECTED, a live dc self-heals the flag here.
                if (!connected && pc?.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) {
                    Log.i(TAG, "pong received while marked down -> connected")
                    watchdog?.cancel(false); discTask?.cancel(false)
                    markConnected()
                }
            }
            "clip" -> {
                // Clipboard content: NEVER logged; delivered only on main, and only if sync is on.
                val text = m.optString("text")
                val cb = onClip
                // Clipboard sync off, empty text or no listener drops the item without any trace.
                if (clipboard && text.isNotEmpty() && cb != null) main.post { cb(text) }
            }
            "hello" -> {
                // A hello without screens keeps the current list; a missing name keeps pcName. A
                // missing display resets it to 0.
                val screens = parseScreens(m.optJSONArray("screens")) ?: _state.value.screens
                update { it.copy(pcName = m.optString("name", it.pcName),
                    screens = screens, display = m.optInt("display")) }
            }
            "display" -> update { it.copy(display = m.optInt("index")) }
        }
    }

    // ── heartbeat + stats (every body crash-guarded) ──

    internal fun heartbeat() {
        if (stopped) return
        val p = pc ?: return
        // Pings go out only on a CONNECTED PC. Until then, silence is not counted against it.
        if (p.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) return
        val silent = System.currentTimeMillis() - lastPong
        // Dead control channel = dead call even if ICE lied: force a restart now.
        if (connected && silent > 4000) {
            Log.i(TAG, "no pong for ${silent}ms")
            restart("heartbeat", force = true)
            return
        }
        // ts is the viewer's own clock; the pong handler subtracts the echoed ts from it to get
        // latency.
        send(JSONObject().put("t", "ping").put("ts", System.currentTimeMillis()))
    }

    internal fun pollStats() {
        val p = pc ?: return
        if (!connected) return
        p.getStats { report ->
            var fps = 0; var kbps = 0; var relay = false
            report.statsMap.values.forEach { s ->
                if (s.type == "inbound-rtp" && s.members["kind"] == "video") {
                    fps = (s.members["framesPerSecond"] as? Number)?.toInt() ?: 0
                    val bytes = (s.members["bytesReceived"] as? Number)?.toLong() ?: 0L
                    // The first sample only seeds prevBytes/prevBytesTs (kbps stays 0). A
                    // timestamp that does not move forward is skipped, which avoids dividing by
                    // zero.
                    if (prevBytesTs > 0 && s.timestampUs > prevBytesTs) {
                        // The byte delta times 8, divided by elapsed milliseconds, gives bits per
                        // ms, which equals kbit/s. For example, 250000 bytes over 1000000 µs gives
                        // 2000000 / 1000 = 2000 kbps.
                        kbps = ((bytes - prevBytes) * 8 / ((s.timestampUs - prevBytesTs) / 1000.0)).toInt()
                    }
                    // prevBytes/prevBytesTs are written from the getStats callback thread, not
                    // from ex.
                    prevBytes = bytes; prevBytesTs = s.timestampUs
                }
                if (s.type == "candidate-pair" && s.members["nominated"] == true &&
                    s.members["state"] == "succeeded") {
                    val localId = s.members["localCandidateId"] as? String
                    val local = localId?.let { report.statsMap[it] }
                    relay = local?.members?.get("candidateType") == "relay"
                }
            }
            // Only the computed numbers hop back to ex. Values stay 0/false when no matching stats
            // entry exists.
            post { update { it.copy(fps = fps, kbps = kbps, relay = relay) } }
        }
    }

    // ── parsers ──

    private fun parseIce(arr: JSONArray?): List<PeerConnection.IceServer> {
        arr ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            // Entries whose "urls" is neither an array nor a string are dropped, not failed.
            val urls = when (val u = o.opt("urls")) {
                is JSONArray -> (0 until u.length()).map { j -> u.getString(j) }
                is String -> listOf(u)
                else -> return@mapNotNull null
            }
            val b = PeerConnection.IceServer.builder(urls)
            // Credentials are optional; "credential" maps to the WebRTC password field.
            if (o.has("username")) b.setUsername(o.getString("username"))
            if (o.has("credential")) b.setPassword(o.getString("credential"))
            b.createIceServer()
        }
    }

    private fun parseScreens(arr: JSONArray?): List<ScreenInfo>? {
        arr ?: return null
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ScreenInfo(
                o.optInt("index", i),
                o.optString("name", "Экран ${i + 1}"),
                o.optInt("width"),
                o.optInt("height")
            )
        }
    }

    // ── WebRTC observer: candidates and state hop to the session thread ──

    private inner class PcObserver(private val id: String) : PeerConnection.Observer {
        /**
         * Both must hold: the id matches, and pc has not been cleared by closePc.
         */
        private fun current() = pcId == id && pc != null
        override fun onIceCandidate(c: IceCandidate) = post {
            if (!current()) return@post
            sig(JSONObject().put("type", "ice").put("pcId", id)
                .put("candidate", JSONObject().put("candidate", c.sdp)
                    .put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)))
        }
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            post { if (current()) onPcState(newState) }
        }
        override fun onTrack(transceiver: RtpTransceiver) {
            when (val track = transceiver.receiver.track()) {
                is VideoTrack -> track.addSink(videoSink)
                is AudioTrack -> {
                    // The track is muted or unmuted per the current setting even if this PC is
                    // already stale. Only a current PC's track is kept for later toggles.
                    track.setEnabled(sound)
                    if (current()) remoteAudio = track
                }
            }
        }
        override fun onDataChannel(d: DataChannel) {}
        override fun onAddStream(s: MediaStream) {}

        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onRenegotiationNeeded() {}
        override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {}
    }

    /** No-op SdpObserver base that logs failures. */
    open class SdpAdapter(private val what: String) : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onCreateFailure(error: String) { Log.w(TAG, "$what failed: $error") }
        override fun onSetSuccess() {}
        override fun onSetFailure(error: String) { Log.w(TAG, "$what failed: $error") }
    }
}
