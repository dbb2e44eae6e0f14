package local.nexremote.viewer.net

import android.util.Log
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Persistent OkHttp WebSocket used for signalling. Reconnects with backoff
 * and sends the hello message after every (re)connect. Two health lines:
 * an app-level JSON ping, and a 25 s read-dead timeout that forces a
 * reconnect when nothing has been received.
 */
class SignalClient(
    private val url: String,
    private val executor: ScheduledExecutorService,
    private val hello: () -> JSONObject,
    private val onMessage: (JSONObject) -> Unit,
    private val onState: (State) -> Unit,
) {
    enum class State { CONNECTING, OPEN, CLOSED }

    @Volatile var ready = false
        private set

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        // Control-frame ping alongside the JSON ping.
        .pingInterval(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    private var ws: WebSocket? = null
    private var stopped = true
    // Bumped on every connect and whenever a socket is dropped, so only the
    // *current* socket's events/timers act; a stale socket's onClosed is a no-op.
    private var generation = 0
    private var lastRx = 0L
    private var attempt = 0
    private var retryTask: ScheduledFuture<*>? = null
    private var pingTask: ScheduledFuture<*>? = null

    fun start() = executor.execute {
        if (!stopped) return@execute
        stopped = false
        connect()
    }

    fun stop() = executor.execute {
        stopped = true
        retryTask?.cancel(false)
        pingTask?.cancel(false)
        // The close handshake runs after ws is cleared; stopped keeps down from scheduling a
        // retry.
        ws?.close(1000, null)
        ws = null
        ready = false
    }

    /**
     * Forces a fresh connection: resets the backoff, drops the current socket
     * (if any) and reconnects right away.
     */
    fun kick() = executor.execute {
        if (stopped) return@execute
        attempt = 0
        retryTask?.cancel(false)
        ws?.also {
            ws = null
            // Invalidates the old socket before cancelling it, so its onFailure does not schedule
            // a second reconnect; down then retries after 500 ms.
            generation++
            it.cancel()
            down("kick")
        } ?: connect()
    }

    /** Send from any thread; false if there is no socket. */
    fun send(msg: JSONObject): Boolean = ws?.send(msg.toString()) ?: false

    private fun connect() {
        if (stopped) return
        onState(State.CONNECTING)
        // Each connect gets its own generation; every listener callback and ping closure compares
        // against it, so events from a replaced or cancelled socket are ignored.
        val gen = ++generation
        // Starting the read-dead clock here means a connect that never opens is also torn down by
        // the timeout path once pinging runs.
        lastRx = System.currentTimeMillis()
        val req = try {
            Request.Builder().url(url).build()
        } catch (_: IllegalArgumentException) {
            Log.w(TAG, "bad url $url"); down("bad-url"); return
        }
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // OkHttp calls the listener on its own threads; hopping onto the executor keeps
                // all state changes on one thread.
                executor.execute {
                    if (gen != generation) return@execute
                    lastRx = System.currentTimeMillis()
                    // Hello is sent on every open, including reconnects, before any other message
                    // from this side.
                    webSocket.send(hello().toString())
                    // 10 s app-level ping, so liveness is also proven by JSON.
                    pingTask?.cancel(false)
                    pingTask = executor.scheduleWithFixedDelay({ ping(gen, webSocket) },
                        PING_EVERY, PING_EVERY, TimeUnit.MILLISECONDS)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                executor.execute {
                    if (gen != generation) return@execute
                    lastRx = System.currentTimeMillis()
                    val msg = try { JSONObject(text) } catch (_: Exception) { return@execute }
                    val type = msg.optString("t")
                    if (type == "pong") return@execute  // only refreshes lastRx
                    // Backoff resets only on welcome, not on open, so a server that accepts and
                    // then drops the socket keeps backing off.
                    if (type == "welcome") {             // reset backoff
                        attempt = 0
                        ready = true
                        onState(State.OPEN)
                    }
                    onMessage(msg)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                executor.execute {
                    if (gen != generation) return@execute
                    ws = null
                    down("closed")
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                executor.execute {
                    if (gen != generation) return@execute
                    Log.i(TAG, "socket failure: ${t.message}")
                    ws = null
                    down("failure")
                }
            }
        })
    }

    private fun ping(gen: Int, socket: WebSocket) {
        if (gen != generation) return
        // With a 10 s ping and a 25 s limit, two missed pong rounds pass before the socket is
        // dropped; a silent socket is cut between 25 and 35 s after the last receipt.
        if (System.currentTimeMillis() - lastRx > DEAD_AFTER) {
            // Nothing received for too long: force the loop to reconnect.
            generation++
            socket.cancel()
            // Clear ws only if it is still this socket, so a newer socket is never nulled.
            if (ws === socket) ws = null
            down("timeout")
            return
        }
        // Timestamped app-level ping.
        socket.send(JSONObject().put("t", "ping").put("ts", System.currentTimeMillis()).toString())
    }

    // Executor only.
    private fun down(reason: String) {
        pingTask?.cancel(false)
        ready = false
        onState(State.CLOSED)
        if (stopped) return
        // Delay is capped at the last entry: attempts 0..5 wait 500 ms to 10 s, and every attempt
        // after that waits 10 s.
        val delay = BACKOFF[attempt.coerceAtMost(BACKOFF.size - 1)]
        attempt++
        Log.i(TAG, "signal down ($reason), retry in ${delay}ms")
        // Cancelling any pending retry keeps at most one connect scheduled.
        retryTask?.cancel(false)
        retryTask = executor.schedule({ connect() }, delay, TimeUnit.MILLISECONDS)
    }

    companion object {
        private const val TAG = "SignalClient"
        private const val PING_EVERY = 10_000L
        private const val DEAD_AFTER = 25_000L
        private val BACKOFF = longArrayOf(500, 1_000, 2_000, 4_000, 7_000, 10_000)
    }
}
