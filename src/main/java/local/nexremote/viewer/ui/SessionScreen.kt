/*
 * Helper functions for a remote-viewer session screen, plus a few small composables, that read and
 * write Compose state holders the caller owns. startSession ties the session, network watcher and
 * clipboard bridge to a DisposableEffect, and its dispose block undoes the window changes.
 * createRemoteView builds the RemoteScreenView, points the session's video sink and cursor
 * callback at it and stores it in viewState. releaseRemoteView and the dispose block detach both
 * of these again. The functions that act on the view held in viewState do nothing while it is
 * null.
 */
package local.nexremote.viewer.ui

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.WindowManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import local.nexremote.viewer.data.Prefs
import local.nexremote.viewer.rtc.NetworkWatcher
import local.nexremote.viewer.rtc.RtcEngine
import local.nexremote.viewer.rtc.SessionState
import local.nexremote.viewer.rtc.ViewerSession

// Starts the session, network watcher and clipboard bridge, keeps the screen on
// and hides the status bar for as long as the effect is active.
fun DisposableEffectScope.startSession(
    context: Context,
    session: ViewerSession,
    clipboard: ClipboardBridge,
    activity: Activity
): DisposableEffectResult {
    // The watcher reports network loss and network change to the session. This instance is kept in
    // a local so that onDispose stops the same one it started.
    val netWatcher = NetworkWatcher(context, { session.onNetworkLost() }, { session.onNetworkChanged() })
    session.start(); netWatcher.start()
    clipboard.start()
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    activity.volumeControlStream = AudioManager.STREAM_MUSIC
    // The controller is kept so that dispose shows the status bar again through the same object.
    // With swipe behaviour the hidden bar can still be revealed for a moment.
    val ctrl = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    ctrl.hide(WindowInsetsCompat.Type.statusBars())
    return onDispose {
        clipboard.stop(); netWatcher.stop()
        // Detaching the sink target and the cursor callback stops the session from pushing frames
        // or cursor moves into a view that is leaving composition.
        session.videoSink.setTarget(null); session.onCursor = null
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ctrl.show(WindowInsetsCompat.Type.statusBars())
    }
}

/**
 * Flips the touchpad flag, saves the new value to prefs and gives the current view, if there is
 * one, the matching mode. For example, false becomes true, so touchpadMode is stored as true and
 * the view switches to TOUCHPAD.
 */
fun toggleTouchpad(
    prefs: Prefs,
    touchpadState: MutableState<Boolean>,
    viewState: MutableState<RemoteScreenView?>
) {
    // The state is written first so that the two reads below see the new value.
    setTouchpad(touchpadState, !isTouchpad(touchpadState))
    prefs.touchpadMode = isTouchpad(touchpadState)
    remoteView(viewState)?.mode =
        if (isTouchpad(touchpadState)) RemoteScreenView.Mode.TOUCHPAD else RemoteScreenView.Mode.DIRECT
}

@Composable
private fun errorText(err: String): Unit = Text(err)
@Composable
private fun exitButton(onExit: (String?) -> Unit, err: String): Unit = TextButton(onClick = { onExit(err) }) { Text(Strings.exit) }

/**
 * When imeVisible is true this hides the keyboard, and when it is false it shows it. With no view
 * present nothing happens.
 */
fun applyImeVisibility(imeVisible: Boolean, viewState: MutableState<RemoteScreenView?>) {
    viewState.value?.let { view ->
        if (imeVisible) {
            view.hideKeyboard()
        } else {
            view.showKeyboard()
        }
    }
}

fun showConfirmExit(confirmExitState: MutableState<Boolean>) {
    confirmExitState.value = true
}

private fun isShowKeys(showKeysState: MutableState<Boolean>): Boolean = showKeysState.value

private fun setShowKeys(showKeysState: MutableState<Boolean>, value: Boolean) {
    showKeysState.value = value
}

private fun modifiersOf(modifiersState: MutableState<Set<Int>>): Set<Int> = modifiersState.value

private fun setModifiers(modifiersState: MutableState<Set<Int>>, value: Set<Int>) {
    modifiersState.value = value
}

fun toggleShowKeys(showKeysState: MutableState<Boolean>) {
    showKeysState.value = !showKeysState.value
}

private fun isConfirmExit(confirmExitState: MutableState<Boolean>): Boolean = confirmExitState.value

private fun setConfirmExit(confirmExitState: MutableState<Boolean>, value: Boolean) {
    confirmExitState.value = value
}

private fun isShowHelp(showHelpState: MutableState<Boolean>): Boolean = showHelpState.value

private fun setShowHelp(showHelpState: MutableState<Boolean>, value: Boolean) {
    showHelpState.value = value
}

fun hideConfirmExit(confirmExitState: MutableState<Boolean>) {
    confirmExitState.value = false
}

fun invokeExit(onExit: (String?) -> Unit, err: String) {
    onExit(err)
}

@Composable
private fun closeButton(onExit: (String?) -> Unit): Unit = TextButton(onClick = { onExit(null) }) { Text(Strings.closeButton) }

fun rightClickView(viewState: MutableState<RemoteScreenView?>) {
    viewState.value?.rightClick()
}

@Composable
private fun confirmExitButton(confirmExitState: MutableState<Boolean>): Unit =
    TextButton(onClick = { setConfirmExit(confirmExitState, false) }) { Text(Strings.confirmYes) }

/**
 * Besides hiding the help, this records helpShown in prefs.
 */
fun dismissHelp(prefs: Prefs, showHelpState: MutableState<Boolean>) {
    showHelpState.value = false
    prefs.helpShown = true
}

fun createRemoteView(
    session: ViewerSession,
    touchpadState: MutableState<Boolean>,
    modifiersState: MutableState<Set<Int>>,
    viewState: MutableState<RemoteScreenView?>,
    ctx: Context
): RemoteScreenView {
    val view = RemoteScreenView(ctx)
    // The renderer is initialised with the EGL context shared by RtcEngine before it becomes the
    // sink target below.
    view.video.init(RtcEngine.egl.eglBaseContext)
    view.session = session
    view.mode = if (isTouchpad(touchpadState)) RemoteScreenView.Mode.TOUCHPAD else RemoteScreenView.Mode.DIRECT
    // Modifier sets reported by the view are written into modifiersState, so the caller's UI can
    // show them.
    view.onModifiersChanged = { setModifiers(modifiersState, it) }
    session.videoSink.setTarget(view.video)
    // A bound reference is used, so cursor updates go straight to this view until onCursor is
    // cleared.
    session.onCursor = view::followCursor
    setRemoteView(viewState, view)
    return view
}

@Composable
fun ColumnScope.screenMenuItems(
    stateDelegate: State<SessionState>,
    session: ViewerSession,
    openState: MutableState<Boolean>
) {
    // Each screen gets one item. The screen whose index equals the state's display is drawn in the
    // accent colour and the others in ink, and each comparison reads the current state value.
    sessionState(stateDelegate).screens.forEach { si ->
        DropdownMenuItem(
            text = { Text(si.name, color = if (si.index == sessionState(stateDelegate).display) Rc.accent else Rc.ink) },
            onClick = { onScreenSelected(session, si, openState) }
        )
    }
}

fun resetZoomView(viewState: MutableState<RemoteScreenView?>) {
    viewState.value?.resetZoom()
}

/**
 * The sink and the cursor callback are detached before the renderer is released, so the session
 * never targets a released surface.
 */
fun releaseRemoteView(session: ViewerSession, view: RemoteScreenView) {
    session.videoSink.setTarget(null)
    session.onCursor = null
    view.video.release()
}

/**
 * These private accessors only read or write .value on the holder passed in and add no logic of
 * their own.
 */
private fun sessionState(state: State<SessionState>): SessionState = state.value

private fun remoteView(viewState: MutableState<RemoteScreenView?>): RemoteScreenView? = viewState.value

private fun setRemoteView(viewState: MutableState<RemoteScreenView?>, value: RemoteScreenView?) {
    viewState.value = value
}

private fun isTouchpad(touchpadState: MutableState<Boolean>): Boolean = touchpadState.value

private fun setTouchpad(touchpadState: MutableState<Boolean>, value: Boolean) {
    touchpadState.value = value
}

private fun isMenuOpen(openState: MutableState<Boolean>): Boolean = openState.value

private fun setMenuOpen(openState: MutableState<Boolean>, value: Boolean) {
    openState.value = value
}

/**
 * openMenu and closeMenu set the flag directly rather than toggling it, so calling either one
 * twice has the same effect as calling it once.
 */
fun openMenu(openState: MutableState<Boolean>) {
    openState.value = true
}

fun closeMenu(openState: MutableState<Boolean>) {
    openState.value = false
}
