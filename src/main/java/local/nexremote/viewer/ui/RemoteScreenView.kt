/*
 * Renders the remote video and turns touch, hardware keys and soft-keyboard input into JSON
 * messages sent through the session. A matrix on the video view combines an aspect fit with zoom
 * and pan offsets. toRemote inverts that matrix so touches become 0..1 coordinates, and
 * followCursor and the pinch handler move the same offsets before reapplying it. Touch events
 * drive a gesture state machine that separates taps, drags, long presses, two-finger clicks, pinch
 * zoom and scrolling, with behaviour split by mode. The keyboard paths share a set of sticky
 * modifiers that pressKey sends with one key and then clears.
 */
package local.nexremote.viewer.ui

import android.content.Context
import android.graphics.Matrix
import android.os.SystemClock
import android.text.InputType
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import local.nexremote.viewer.rtc.ViewerSession
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote screen surface: a TextureVideoView video pane (scaled to fit, zoom + pan done as
 * a view transform) plus the touch gesture engine (long-press drag / right-click, 2-finger
 * right-click / pinch-zoom / scroll, edge-drag follow) and the dual touchpad / direct-touch
 * modes, plus on-screen-keyboard input (text, sticky modifiers, special keys, SAS).
 */
class RemoteScreenView(context: Context) : FrameLayout(context) {
    /**
     * TOUCHPAD sends relative pointer motion scaled from view pixels; DIRECT sends each touch as
     * an absolute normalized position on the remote screen.
     */
    enum class Mode { TOUCHPAD, DIRECT }

    val video = TextureVideoView(context)

    /**
     * Every send goes through a safe call, so input arriving while this is null is dropped.
     */
    var session: ViewerSession? = null
    var mode: Mode = Mode.TOUCHPAD

    /** Remote desktop size in pixels. */
    var remoteW = 1920
    var remoteH = 1080

    /**
     * Minimum finger travel before a one-finger press becomes a move, or a two-finger press
     * becomes a scroll.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    // -------- zoom / pan (fit, then transform the video view) --------
    private var frameW = 0
    private var frameH = 0
    /**
     * Zoom relative to the fit size; the pinch handler keeps it between 1 and 6.
     */
    private var zoom = 1f
    /**
     * View-pixel position of the scaled content's top-left corner; applyTransform recentres or
     * clamps it every time it runs.
     */
    private var ox = 0f
    private var oy = 0f
    private val matrix = Matrix()

    init {
        addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The fit scale depends on the video's aspect ratio, so a newly reported frame size
        // triggers a refit.
        video.onFrameSize = { w, h ->
            frameW = w; frameH = h
            applyTransform()
        }
        // Focusable in touch mode so requestFocus on touch and in showKeyboard can make this view
        // the input-method target.
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundColor(android.graphics.Color.BLACK)
    }

    /**
     * A new view size changes both the fit scale and the offset bounds.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyTransform()
    }

    /** Content size = video aspect fit inside the view (at zoom 1). */
    private fun contentSize(): Pair<Float, Float> {
        // Until a frame size is known, the whole view counts as content.
        if (frameW == 0 || frameH == 0 || width == 0 || height == 0) return width.toFloat() to height.toFloat()
        // Example: a 1920x1080 frame in a 1000x1000 view gives s = min(0.52, 0.93) = 0.52, so the
        // content is 1000x562.5.
        val s = minOf(width.toFloat() / frameW, height.toFloat() / frameH)
        return frameW * s to frameH * s
    }

    private fun applyTransform() {
        if (width == 0 || height == 0) return
        val (cw, ch) = contentSize()
        val scaledW = cw * zoom
        val scaledH = ch * zoom
        // Content no larger than the view on an axis is centred; larger content is clamped so no
        // gap shows at either edge, e.g. 1500 px wide in a 1000 px view keeps ox within -500..0.
        ox = if (scaledW <= width) (width - scaledW) / 2f else ox.coerceIn(width - scaledW, 0f)
        oy = if (scaledH <= height) (height - scaledH) / 2f else oy.coerceIn(height - scaledH, 0f)
        // Scale is content size over view size, so the matrix maps the full view box onto the
        // scaled content box; 1000x562.5 content at zoom 2 in a 1000x1000 view gives sx 2 and sy
        // 1.125.
        val sx = scaledW / width
        val sy = scaledH / height
        matrix.setScale(sx, sy)
        matrix.postTranslate(ox, oy)
        video.setTransform(matrix)
        video.invalidate()
    }

    /** View point -> 0..1 normalized position within the video (inverse of the transform). */
    private fun toRemote(x: Float, y: Float): Pair<Float, Float>? {
        val (cw, ch) = contentSize()
        val nx = (x - ox) / (cw * zoom)
        val ny = (y - oy) / (ch * zoom)
        if (nx < 0f || ny < 0f || nx > 1f || ny > 1f) return null
        return nx to ny
    }

    /**
     * The offsets are left alone here because at zoom 1 the content fits, so applyTransform
     * recentres it.
     */
    fun resetZoom() { zoom = 1f; applyTransform() }

    /** Edge-drag follow: pan so the remote cursor — at normalized (x,y) — stays inside the
     *  margin-bounded viewport. Touchpad mode only. No-op at 1:1 zoom. */
    fun followCursor(x: Float, y: Float) {
        if (mode != Mode.TOUCHPAD || zoom <= 1.01f) return
        val (cw, ch) = contentSize()
        // The normalized cursor becomes view pixels, then the offset shifts just enough to bring
        // it inside an 18% margin; applyTransform clamps the shift at the content edges. Example:
        // width 1000 gives a margin of 180, so a cursor at vx 100 moves ox right by 80.
        val vx = ox + x * cw * zoom
        val vy = oy + y * ch * zoom
        val mx = width * 0.18f
        val my = height * 0.18f
        if (vx < mx) ox += mx - vx else if (vx > width - mx) ox -= vx - (width - mx)
        if (vy < my) oy += my - vy else if (vy > height - my) oy -= vy - (height - my)
        applyTransform()
    }

    private fun send(o: JSONObject) = session?.send(o)
    private fun msg(t: String) = JSONObject().put("t", t)
    /**
     * Taps use button 0 and every right-click path uses button 2; mm carries a 0..1 position.
     */
    private fun moveAbs(p: Pair<Float, Float>) = send(msg("mm").put("x", p.first.toDouble()).put("y", p.second.toDouble()))
    private fun button(down: Boolean, b: Int) = send(msg(if (down) "md" else "mu").put("b", b))
    private fun click(b: Int) { button(true, b); button(false, b) }
    /**
     * Right-clicks at the remote cursor's current position.
     */
    fun rightClick() { performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); click(2) }

    // -------- touch gestures --------
    private var g = G.NONE
    /**
     * lastT supplies the speed used for pointer acceleration, and accX/accY keep the sub-pixel
     * remainder of relative moves.
     */
    private var downX = 0f; private var downY = 0f
    private var lastX = 0f; private var lastY = 0f
    private var lastT = 0L
    private var accX = 0f; private var accY = 0f
    /**
     * Snapshot taken when the second finger lands; the pinch zoom is computed from it rather than
     * step by step.
     */
    private var span0 = 0f; private var zoom0 = 1f; private var ox0 = 0f; private var oy0 = 0f
    private var fx0 = 0f; private var fy0 = 0f; private var lastFx = 0f; private var lastFy = 0f
    private var scrollAccY = 0f; private var scrollAccX = 0f
    /**
     * Start time of the two-finger press, used to tell a two-finger tap from a hold.
     */
    private var twoStart = 0L
    /**
     * Runs 450 ms after touch-down only if the finger has not passed the slop and no second finger
     * has landed. Touchpad mode presses the button and starts a drag; direct mode right-clicks
     * where the finger landed and ends the gesture.
     */
    private val longPress = Runnable {
        if (g != G.ONE_PENDING) return@Runnable
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        if (mode == Mode.TOUCHPAD) { g = G.LONG_DRAG; button(true, 0) }
        else { toRemote(downX, downY)?.let { moveAbs(it); click(2) }; g = G.DONE }
    }

    /**
     * Always returns true so the whole pointer stream for the gesture arrives here.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Taking focus on touch keeps keyboard input routed to this view.
                requestFocus()
                downX = e.x; downY = e.y; lastX = e.x; lastY = e.y
                lastT = e.eventTime; accX = 0f; accY = 0f; g = G.ONE_PENDING
                postDelayed(longPress, 450)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                removeCallbacks(longPress)
                // Only the second finger starts a two-finger gesture; a third finger, or any
                // finger after DONE, abandons the gesture until every finger lifts.
                if (e.pointerCount == 2 && g != G.DONE) {
                    // A button still held from a drag is released first so it does not stay
                    // pressed on the remote.
                    if (g == G.LONG_DRAG || (g == G.ONE_MOVE && mode == Mode.DIRECT)) button(false, 0)
                    g = G.TWO_PENDING
                    span0 = span(e); fx0 = focusX(e); fy0 = focusY(e)
                    lastFx = fx0; lastFy = fy0; zoom0 = zoom; ox0 = ox; oy0 = oy
                    twoStart = SystemClock.uptimeMillis(); scrollAccX = 0f; scrollAccY = 0f
                } else g = G.DONE
            }
            MotionEvent.ACTION_MOVE -> onMove(e)
            MotionEvent.ACTION_POINTER_UP -> {
                // pointerCount still includes the lifting finger, so 2 means going from two
                // fingers to one. A press under 300 ms that never became a pinch or scroll
                // right-clicks, in direct mode at the fingers' midpoint.
                if (e.pointerCount == 2) {
                    if (g == G.TWO_PENDING && SystemClock.uptimeMillis() - twoStart < 300) {
                        if (mode == Mode.DIRECT) toRemote(fx0, fy0)?.let { moveAbs(it) }
                        click(2)
                    }
                    // The finger that remains does nothing until the final lift.
                    g = G.DONE
                }
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPress)
                when (g) {
                    // A press that stayed within the slop and ended before the long-press fired is
                    // a left click; direct mode first moves to the tap point.
                    G.ONE_PENDING -> { if (mode == Mode.DIRECT) toRemote(e.x, e.y)?.let { moveAbs(it) }; click(0) }
                    // Only direct mode pressed the button when leaving ONE_PENDING; touchpad
                    // ONE_MOVE only moved the pointer.
                    G.ONE_MOVE -> if (mode == Mode.DIRECT) button(false, 0)
                    G.LONG_DRAG -> button(false, 0)
                    else -> {}
                }
                g = G.NONE
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPress)
                // Cancel releases the same held buttons that a lift would, so the remote is not
                // left mid-drag.
                if (g == G.LONG_DRAG || (g == G.ONE_MOVE && mode == Mode.DIRECT)) button(false, 0)
                g = G.NONE
            }
        }
        return true
    }

    /**
     * Dispatches by gesture state. Leaving a pending state calls itself once so the triggering
     * event also applies in the new state.
     */
    private fun onMove(e: MotionEvent) {
        when (g) {
            G.ONE_PENDING -> {
                if (hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()).toFloat() > slop) {
                    removeCallbacks(longPress); g = G.ONE_MOVE
                    // Direct mode presses at the touch-down point, so the drag starts where the
                    // finger landed.
                    if (mode == Mode.DIRECT) { toRemote(downX, downY)?.let { moveAbs(it) }; button(true, 0) }
                    onMove(e); return
                }
            }
            G.ONE_MOVE, G.LONG_DRAG -> {
                // LONG_DRAG is only entered in touchpad mode, so long drags are always relative;
                // direct ONE_MOVE follows the finger absolutely.
                if (mode == Mode.DIRECT && g == G.ONE_MOVE) toRemote(e.x, e.y)?.let { moveAbs(it) }
                else relativeMove(e)
                // Updated after each move so relativeMove measures per-event deltas.
                lastX = e.x; lastY = e.y; lastT = e.eventTime
            }
            G.TWO_PENDING -> {
                if (e.pointerCount < 2) return
                val s = span(e)
                when {
                    // A span change over 12% takes priority over focus movement; span0 200 growing
                    // to 230 is 15%, so this becomes a pinch. max(1f, span0) keeps a zero span
                    // from dividing by zero.
                    abs(s / max(1f, span0) - 1f) > 0.12f -> g = G.PINCH
                    hypot((focusX(e) - fx0).toDouble(), (focusY(e) - fy0).toDouble()).toFloat() > slop -> g = G.SCROLL
                }
                if (g != G.TWO_PENDING) onMove(e)
                return
            }
            G.PINCH -> {
                if (e.pointerCount < 2) return
                val fx = focusX(e); val fy = focusY(e)
                // Zoom scales from the snapshot, and k keeps the content point under the first
                // focus under the current focus. Example: zoom0 1 and span 200 to 300 give zoom
                // 1.5; with fx0 500, ox0 0 and fx 520, ox becomes 520 - 500*1.5 = -230 before
                // applyTransform clamps it.
                zoom = (zoom0 * span(e) / max(1f, span0)).coerceIn(1f, 6f)
                val k = zoom / zoom0
                ox = fx - (fx0 - ox0) * k
                oy = fy - (fy0 - oy0) * k
                applyTransform()
            }
            G.SCROLL -> {
                if (e.pointerCount < 2) return
                val fx = focusX(e); val fy = focusY(e)
                // Movement is multiplied by SCROLL_K and accumulated. A wh message goes out only
                // once either axis reaches 20, and the sent integer part is subtracted so the rest
                // carries over. Example: 7 px down adds 21 and sends dy 21.
                scrollAccY += (fy - lastFy) * SCROLL_K
                scrollAccX += -(fx - lastFx) * SCROLL_K
                lastFx = fx; lastFy = fy
                val dyy = scrollAccY.toInt(); val dxx = scrollAccX.toInt()
                if (abs(dyy) >= 20 || abs(dxx) >= 20) {
                    send(msg("wh").put("dy", dyy).put("dx", dxx))
                    scrollAccY -= dyy; scrollAccX -= dxx
                }
            }
            else -> {}
        }
    }

    private fun relativeMove(e: MotionEvent) {
        val dx = e.x - lastX; val dy = e.y - lastY
        // dt is at least 1 ms, so a zero time step cannot divide by zero. Speed in px/ms is capped
        // at 3, so acceleration ranges from 1 to 3.1.
        val dt = max(1L, e.eventTime - lastT)
        val speed = (hypot(dx.toDouble(), dy.toDouble()).toFloat() / dt).coerceAtMost(3f)
        val accel = 1f + speed * 0.7f
        // Scale view pixels to remote pixels, then apply acceleration.
        val (cw, _) = contentSize()
        // Example: remoteW 1920, content width 1000 at zoom 1, and a 5 px move over 10 ms give
        // speed 0.5 and a factor of 1.92*1.35, about 2.59, so 13 remote pixels.
        val pxToRemote = (remoteW.toFloat() / max(1f, cw * zoom)) * accel
        accX += dx * pxToRemote; accY += dy * pxToRemote
        val sx = accX.roundToInt(); val sy = accY.roundToInt()
        // Only whole pixels are sent; the rounded part is subtracted so slow moves still add up.
        if (sx != 0 || sy != 0) { send(msg("mr").put("dx", sx).put("dy", sy)); accX -= sx; accY -= sy }
    }

    /**
     * Reads pointer indices 0 and 1, which is why the two-finger states check pointerCount first.
     */
    private fun span(e: MotionEvent) = hypot((e.getX(0) - e.getX(1)).toDouble(), (e.getY(0) - e.getY(1)).toDouble()).toFloat()
    private fun focusX(e: MotionEvent) = (e.getX(0) + e.getX(1)) / 2f
    private fun focusY(e: MotionEvent) = (e.getY(0) + e.getY(1)) / 2f

    // -------- keyboard --------
    private val sticky = LinkedHashSet<Int>()
    /**
     * Gets a copy of the sticky set on each change, and an empty set after a press clears it.
     */
    var onModifiersChanged: ((Set<Int>) -> Unit)? = null
    fun toggleModifier(vk: Int) { if (!sticky.remove(vk)) sticky.add(vk); onModifiersChanged?.invoke(sticky.toSet()) }
    /**
     * Sticky modifiers go first, in the order they were toggled, followed by the key. They are
     * then cleared, so they apply to a single press.
     */
    fun pressKey(vk: Int) { send(msg("combo").put("vks", JSONArray().apply { sticky.forEach { put(it) }; put(vk) })); clearSticky() }
    /**
     * Sends exactly the given keys and leaves the sticky modifiers as they are.
     */
    fun combo(vararg vks: Int) { send(msg("combo").put("vks", JSONArray().apply { vks.forEach { put(it) } })) }
    fun sas() { send(msg("sas")) }
    /**
     * Notifies only if something was actually held.
     */
    private fun clearSticky() { if (sticky.isNotEmpty()) { sticky.clear(); onModifiersChanged?.invoke(emptySet()) } }

    fun typeText(s: String) {
        if (s.isEmpty()) return
        // With modifiers held, the text goes key by key through pressKey; characters Vk.fromChar
        // cannot map are skipped.
        if (sticky.isNotEmpty()) s.forEach { Vk.fromChar(it)?.let(::pressKey) }
        else send(msg("txt").put("s", s))
    }

    /**
     * The request follows requestFocus because the input method attaches to the focused view.
     */
    fun showKeyboard() { requestFocus(); (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT) }
    fun hideKeyboard() { (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0) }

    /**
     * Reporting itself as a text editor lets the soft keyboard open for this view.
     */
    override fun onCheckIsTextEditor() = true
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN or
                EditorInfo.IME_ACTION_NONE
        // Each new connection starts with an empty composing state.
        return RemoteInputConnection()
    }

    /**
     * Keys with no character, chords with Ctrl or Alt, and NON_TEXT keys are sent as combos; other
     * characters go out as text, and any remaining mapped keys as plain presses.
     */
    private fun handleKeyDown(event: KeyEvent) {
        val vk = Vk.fromAndroid(event.keyCode)
        val c = event.unicodeChar
        when {
            vk != null && (c == 0 || event.isCtrlPressed || event.isAltPressed || vk in NON_TEXT) -> {
                // The chord's own Ctrl/Alt go with the sticky modifiers of this one press.
                if (event.isCtrlPressed) sticky.add(Vk.CTRL); if (event.isAltPressed) sticky.add(Vk.ALT); pressKey(vk) }
            c != 0 -> typeText(String(Character.toChars(c)))
            vk != null -> pressKey(vk)
        }
    }

    /**
     * Mapped hardware keys go out as raw kd/ku, bypassing the sticky modifiers; Back stays with
     * the system. Auto-repeat is forwarded except for modifier keys, which are sent once per
     * press.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event)
        val vk = Vk.fromAndroid(keyCode)
        if (vk != null) { if (event.repeatCount == 0 || vk !in MODIFIERS) send(msg("kd").put("vk", vk)); return true }
        return super.onKeyDown(keyCode, event)
    }
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) return super.onKeyUp(keyCode, event)
        val vk = Vk.fromAndroid(keyCode)
        if (vk != null) { send(msg("ku").put("vk", vk)); return true }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * composing holds the uncommitted text already typed on the remote, so each update is sent as
     * a difference from it.
     */
    private inner class RemoteInputConnection : BaseInputConnection(this@RemoteScreenView, false) {
        private var composing = ""
        private fun replaceComposing(text: String, commit: Boolean) {
            var common = 0
            // Example: composing "helo" and new text "hello" share "hel", so one Backspace removes
            // "o" and "lo" is typed.
            while (common < composing.length && common < text.length && composing[common] == text[common]) common++
            // Backspace over the part that differs, then type the new tail
            repeat(composing.length - common) { pressKey(Vk.BACK) }
            typeText(text.substring(common))
            composing = if (commit) "" else text
        }
        override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean { replaceComposing(text.toString(), true); return true }
        override fun setComposingText(text: CharSequence, newCursorPosition: Int): Boolean { replaceComposing(text.toString(), false); return true }
        /**
         * Accepts what is already on the remote as final without sending anything.
         */
        override fun finishComposingText(): Boolean { composing = ""; return true }
        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            // Each side is capped at 64 key presses.
            repeat(minOf(beforeLength, 64)) { pressKey(Vk.BACK) }
            repeat(minOf(afterLength, 64)) { pressKey(Vk.DELETE) }
            return true
        }
        /**
         * Only key-down triggers a message; key-up is consumed with none.
         */
        override fun sendKeyEvent(event: KeyEvent): Boolean { if (event.action == KeyEvent.ACTION_DOWN) handleKeyDown(event); return true }
        /**
         * Every editor action is sent as Enter.
         */
        override fun performEditorAction(actionCode: Int): Boolean { pressKey(Vk.ENTER); return true }
    }

    /**
     * ONE_PENDING leads to ONE_MOVE or LONG_DRAG, and TWO_PENDING to SCROLL or PINCH; DONE ignores
     * input until the last finger lifts.
     */
    private enum class G { NONE, ONE_PENDING, ONE_MOVE, LONG_DRAG, TWO_PENDING, SCROLL, PINCH, DONE }

    companion object {
        // Windows virtual-key codes: shift, ctrl, alt (left/right) and the Windows keys
        private val MODIFIERS = setOf(Vk.SHIFT, Vk.SHIFT + 1, Vk.CTRL, Vk.CTRL + 1, Vk.ALT, Vk.ALT + 1, Vk.WIN, Vk.WIN + 1)
        // Backspace, enter, tab, escape, delete, space
        private val NON_TEXT = setOf(Vk.BACK, Vk.ENTER, Vk.TAB, Vk.ESC, Vk.DELETE, Vk.SPACE)
        /**
         * Wheel units per view pixel of two-finger movement.
         */
        private const val SCROLL_K = 3f
    }
}
