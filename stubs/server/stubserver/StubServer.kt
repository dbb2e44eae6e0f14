// Stand-in for the server that the app talks to, which can't be had here: the signalling relay, the
// agent on the remote computer (with no real desktop), and the update site, in one process on
// 127.0.0.1. It speaks the messages that SignalClient and ViewerSession send and read, checks the
// password proof for real, answers offers with a loopback TCP candidate that carries the data
// channel (see the org.webrtc stand-in), prints every message the agent gets, and serves the update
// metadata built from a real file.
//
// Run: StubServer <port> <agentId> <password> [updateFile [versionCode]]
// Lines on standard input: "offline", "online", "clip <text>" (sent to the viewer).
package stubserver

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    private val agentId: String,
    private val password: String,
    private val updateFile: File? = null,
    private val updateVersion: Long = 2,
) {
    val name = "Stub PC"
    val screens = JSONArray()
        .put(JSONObject().put("index", 0).put("name", "Экран 1").put("width", 1920).put("height", 1080))
        .put(JSONObject().put("index", 1).put("name", "Экран 2").put("width", 1280).put("height", 1024))

    /** Every message the agent got, on signalling ("sig": …) and on the data channel. */
    val received = CopyOnWriteArrayList<JSONObject>()
    @Volatile var online = true
        private set
    @Volatile var display = 0
        private set
    @Volatile var clipText = ""
        private set
    /** While false, the update site holds its answers back, as a slow network would. */
    @Volatile var siteOpen = true

    private val http = MockWebServer()
    private val data = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val viewers = CopyOnWriteArrayList<WebSocket>()
    private val watchers = ConcurrentHashMap<WebSocket, String>()
    private val channels = CopyOnWriteArrayList<OutputStream>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()
    private var failures = 0
    private var lockedUntil = 0L
    private var curX = 0.5
    private var curY = 0.5

    private class Session(val salt: String, val nonce: String) { var authed = false }

    /** Starts on 127.0.0.1:[port] (0 picks one) and returns the port. */
    fun start(port: Int = 0): Int {
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                while (!siteOpen && request.path!!.startsWith("/update")) Thread.sleep(20)
                return answer(request)
            }
            private fun answer(request: RecordedRequest): MockResponse = when {
                request.getHeader("Upgrade").equals("websocket", true) -> MockResponse().withWebSocketUpgrade(relay)
                request.path == "/update.json" && updateFile != null -> MockResponse().setBody(updateJson().toString())
                // Served at about 2.5 MB/s, as over a network, so a download's progress shows.
                request.path == "/update.apk" && updateFile != null -> MockResponse().setBody(Buffer().write(updateFile.readBytes()))
                    .throttleBody(256 * 1024, 100, TimeUnit.MILLISECONDS)
                else -> MockResponse().setResponseCode(404)
            }
        }
        // An explicit port makes the server socket reuse its address, so a restart can bind it again.
        http.start(InetAddress.getByName("127.0.0.1"), if (port != 0) port else ServerSocket(0).use { it.localPort })
        Thread({ acceptChannels() }, "stub-data").apply { isDaemon = true }.start()
        log("listening on ws://127.0.0.1:${http.port}/ws, agent $agentId, data channel port ${data.localPort}")
        return http.port
    }

    fun stop() {
        try { data.close() } catch (_: Exception) {}
        dropChannels()
        viewers.forEach { it.close(1001, "server stopped") }
        // Shutdown gives up on a connection that is still closing; the port is free all the same.
        try { http.shutdown() } catch (_: java.io.IOException) {}
    }

    /** The agent goes offline or comes back; its watchers are told, and an offline agent drops its channels. */
    fun setOnline(on: Boolean) {
        online = on
        if (!on) dropChannels()
        watchers.forEach { (ws, id) -> ws.send(presence(id).toString()) }
        log("agent ${if (on) "online" else "offline"}")
    }

    /** The agent's end of every data channel transport closes. */
    fun dropChannels() = channels.forEach { try { it.close() } catch (_: Exception) {} }

    /** The computer's clipboard changes: the text goes to every open data channel. */
    fun sendClip(text: String) {
        clipText = text
        broadcast(JSONObject().put("t", "clip").put("text", text))
    }

    private fun updateJson(): JSONObject {
        val bytes = updateFile!!.readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return JSONObject().put("versionCode", updateVersion).put("versionName", "1.$updateVersion")
            .put("size", bytes.size).put("sha256", sha).put("url", "/update.apk")
    }

    private fun presence(id: String) = JSONObject().put("t", "presence").put("id", id).put("online", id == agentId && online)

    // ── relay ──

    private val relay = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { viewers.add(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            when (m.optString("t")) {
                "hello" -> webSocket.send(JSONObject().put("t", "welcome")
                    .put("ice", JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:127.0.0.1:3478")))).toString())
                "watch" -> { watchers[webSocket] = m.optString("id"); webSocket.send(presence(m.optString("id")).toString()) }
                "ping" -> webSocket.send(JSONObject().put("t", "pong").put("ts", m.optLong("ts")).toString())
                "sig" -> {
                    val sid = m.optString("sid")
                    if (m.optString("to") != agentId || !online) {
                        webSocket.send(JSONObject().put("t", "sig-error").put("reason", "offline").put("to", m.optString("to")).toString())
                    } else {
                        val reply = agent(sid, m.getJSONObject("data")) ?: return
                        webSocket.send(JSONObject().put("t", "sig").put("from", agentId).put("sid", sid).put("data", reply).toString())
                    }
                }
            }
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { gone(webSocket) }
        private fun gone(ws: WebSocket) { viewers.remove(ws); watchers.remove(ws) }
    }

    // ── agent: handshake and negotiation ──

    @Synchronized
    private fun agent(sid: String, d: JSONObject): JSONObject? {
        received.add(JSONObject().put("t", "sig").put("data", d))
        log("sig ${d.optString("type")} from $sid")
        return when (d.optString("type")) {
            "connect" -> {
                val s = Session(hex(16), hex(16)).also { sessions[sid] = it }
                JSONObject().put("type", "challenge").put("salt", s.salt).put("iter", ITER)
                    .put("nonce", s.nonce).put("name", name)
            }
            "auth" -> {
                val s = sessions[sid] ?: return JSONObject().put("type", "auth-required")
                when {
                    System.currentTimeMillis() < lockedUntil -> JSONObject().put("type", "auth-fail").put("reason", "locked")
                    d.optString("proof") == proof(password, s.salt, ITER, s.nonce, sid) -> {
                        s.authed = true; failures = 0
                        JSONObject().put("type", "auth-ok").put("screens", screens)
                    }
                    ++failures >= MAX_FAILURES -> {
                        failures = 0; lockedUntil = System.currentTimeMillis() + 60_000
                        JSONObject().put("type", "auth-fail").put("reason", "locked")
                    }
                    else -> JSONObject().put("type", "auth-fail").put("reason", "bad")
                }
            }
            "offer" -> {
                if (sessions[sid]?.authed != true) return JSONObject().put("type", "auth-required")
                JSONObject().put("type", "answer").put("pcId", d.optString("pcId")).put("seq", d.optInt("seq"))
                    .put("sdp", answer(d.optString("sdp")))
            }
            "bye" -> { sessions.remove(sid); null }
            else -> null
        }
    }

    /** The answer keeps the offer's sections, sends what the viewer receives, and names the channel's port. */
    private fun answer(offer: String): String {
        val out = StringBuilder()
        offer.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { l ->
            out.append(if (l == "a=recvonly") "a=sendonly" else l).append("\r\n")
        }
        return out.append("a=candidate:1 1 tcp 2130706431 127.0.0.1 ${data.localPort} typ host\r\n").toString()
    }

    // ── agent: data channel ──

    private fun acceptChannels() {
        while (!data.isClosed) {
            val s = try { data.accept() } catch (_: Exception) { return }
            Thread({ channel(s) }, "stub-channel").apply { isDaemon = true }.start()
        }
    }

    private fun channel(s: Socket) {
        val out = s.getOutputStream()
        channels.add(out)
        log("data channel open")
        send(out, JSONObject().put("t", "hello").put("name", name).put("screens", screens).put("display", display))
        try {
            val reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
            while (true) {
                val line = reader.readLine() ?: break
                val m = try { JSONObject(line) } catch (_: Exception) { continue }
                received.add(m)
                log("got $line")
                onInput(out, m)
            }
        } catch (_: Exception) {}
        channels.remove(out)
        log("data channel closed")
    }

    private fun onInput(out: OutputStream, m: JSONObject) {
        when (m.optString("t")) {
            "ping" -> send(out, JSONObject().put("t", "pong").put("ts", m.optLong("ts")))
            "display" -> {
                display = m.optInt("index")
                broadcast(JSONObject().put("t", "display").put("index", display))
            }
            "mm" -> cursor(m.optDouble("x"), m.optDouble("y"))
            "mr" -> {
                val w = screens.getJSONObject(display)
                cursor(curX + m.optInt("dx") / w.getDouble("width"), curY + m.optInt("dy") / w.getDouble("height"))
            }
            "clip" -> clipText = m.optString("text")
        }
    }

    private fun cursor(x: Double, y: Double) {
        curX = x.coerceIn(0.0, 1.0); curY = y.coerceIn(0.0, 1.0)
        broadcast(JSONObject().put("t", "cur").put("x", curX).put("y", curY))
    }

    private fun broadcast(m: JSONObject) = channels.forEach { send(it, m) }

    private fun send(out: OutputStream, m: JSONObject) {
        try { synchronized(out) { out.write((m.toString() + "\n").toByteArray(Charsets.UTF_8)); out.flush() } } catch (_: Exception) {}
    }

    private fun hex(n: Int) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun log(s: String) = println("stub: $s")

    companion object {
        const val ITER = 10_000
        const val MAX_FAILURES = 3

        /** PBKDF2-HMAC-SHA256 of the password, then HMAC-SHA256 over "nonce:sid", in hex. */
        fun proof(password: String, salt: String, iter: Int, nonce: String, sid: String): String {
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt.toByteArray(), iter, 256)).encoded
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            return mac.doFinal("$nonce:$sid".toByteArray()).joinToString("") { "%02x".format(it) }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size < 3) { System.err.println("usage: StubServer <port> <agentId> <password> [updateFile [versionCode]]"); return }
            val server = StubServer(args[1], args[2], args.getOrNull(3)?.let(::File), args.getOrNull(4)?.toLong() ?: 2)
            server.start(args[0].toInt())
            val stdin = BufferedReader(InputStreamReader(System.`in`))
            while (true) {
                val line = stdin.readLine()?.trim() ?: break
                when {
                    line == "offline" -> server.setOnline(false)
                    line == "online" -> server.setOnline(true)
                    line.startsWith("clip ") -> server.sendClip(line.removePrefix("clip "))
                }
            }
            // Without standard input it serves until killed.
            Thread.currentThread().join()
        }
    }
}
