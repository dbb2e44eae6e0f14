package local.nexremote.viewer.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import local.nexremote.viewer.rtc.ViewerSession

/**
 * Joins the phone's clipboard to the session while clipboard sync is on: the phone's text goes to
 * the computer on push() and whenever the clipboard changes, and the computer's clip text lands in
 * the phone's clipboard. The text last sent or received is not sent again, so nothing echoes.
 */
class ClipboardBridge(ctx: Context, private val session: ViewerSession) {
    private val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private var last: String? = null
    private val listener = ClipboardManager.OnPrimaryClipChangedListener { push() }

    fun start() {
        cm.addPrimaryClipChangedListener(listener)
        session.onClip = { text ->
            last = text
            cm.setPrimaryClip(ClipData.newPlainText("remote", text))
        }
    }

    fun stop() {
        cm.removePrimaryClipChangedListener(listener)
        session.onClip = null
    }

    /** Sends the phone's clipboard text to the computer if sync is on and it is new. */
    fun push() {
        if (!session.clipboard) return
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
        if (text.isNullOrEmpty() || text == last) return
        if (session.sendClip(text)) last = text
    }
}
