/*
 * Tears down a viewing session when the Compose effect that returned it leaves composition. It
 * stops the clipboard bridge, the network watcher and the session, then lets the screen sleep
 * again and brings the status bar back.
 */
package local.nexremote.viewer.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import local.nexremote.viewer.rtc.NetworkWatcher
import local.nexremote.viewer.rtc.ViewerSession

class SessionDisposable(
    private val clip: ClipboardBridge, private val net: NetworkWatcher, private val session: ViewerSession,
    private val activity: Activity, private val insets: WindowInsetsControllerCompat,
) : DisposableEffectResult {
    override fun dispose() {
        clip.stop(); net.stop(); session.stop()
        // Detaching the cursor callback stops the session from pushing cursor moves into a view
        // that is leaving composition; stop() has already detached the sink target.
        session.onCursor = null
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        insets.show(WindowInsetsCompat.Type.statusBars())
    }
}
