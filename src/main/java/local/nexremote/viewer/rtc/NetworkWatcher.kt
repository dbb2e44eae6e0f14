/*
 * Watches the system default network and reports switches and losses. Callback events are posted
 * to the main looper, so current and first change only on the main thread.
 */
package local.nexremote.viewer.rtc

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper

/** Слушает смену активной сети (Wi-Fi ↔ LTE). Первое событие регистрации — не смена,
 *  только последующие → onChanged. Потеря текущей сети → onGone. */
class NetworkWatcher(context: Context, private val onGone: () -> Unit, private val onChanged: () -> Unit) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val main = Handler(Looper.getMainLooper())
    private var current: Network? = null
    private var first = true
    private val cb = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            main.post {
                // The first onAvailable after start only records the network; later ones fire
                // onChanged when the network differs.
                val changed = !first && network != current
                first = false; current = network
                if (changed) onChanged()
            }
        }
        // Losing a network other than current is ignored.
        override fun onLost(network: Network) { main.post { if (network == current) { current = null; onGone() } } }
    }
    fun start() = cm.registerDefaultNetworkCallback(cb)
    fun stop() { try { cm.unregisterNetworkCallback(cb) } catch (_: Exception) {} }
}
