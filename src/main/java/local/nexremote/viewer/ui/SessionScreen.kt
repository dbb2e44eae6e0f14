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
import android.os.Build
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.KeyboardCommandKey
import androidx.compose.material.icons.outlined.Mouse
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.ZoomOutMap
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import local.nexremote.viewer.data.Computer
import local.nexremote.viewer.data.Prefs
import local.nexremote.viewer.rtc.NetworkWatcher
import local.nexremote.viewer.rtc.RtcEngine
import local.nexremote.viewer.rtc.ScreenInfo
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
    // Its dispose stops the bridge, the watcher and the session, and undoes the window changes.
    return SessionDisposable(clipboard, netWatcher, session, activity, ctrl)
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
    session.videoSink.target = view.video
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
    session.videoSink.target = null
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

/** Switches the session to the picked screen and closes the menu. */
fun onScreenSelected(session: ViewerSession, screen: ScreenInfo, openState: MutableState<Boolean>) {
    session.switchDisplay(screen.index)
    setMenuOpen(openState, false)
}

/** Подписи кнопок диалогов сеанса. */
object Strings {
    const val exit = "Выйти"
    const val closeButton = "Закрыть"
    const val confirmYes = "Да"
}

/*
 * Runs one remote desktop session on screen. It builds a ViewerSession from the saved preferences
 * and the chosen computer, and a clipboard bridge that is started and stopped together with it.
 * The session's state flow drives the status pill, the connecting card, the dialogs and the
 * monitor menu. Toolbar actions are sent to the RemoteScreenView, the session or the preferences.
 * The view reference stays null until the AndroidView factory has run, so every toolbar action
 * reaches the view through a safe call. Leaving always goes through onExit, which gets the fatal
 * error text or an empty string.
 */
/**
 * Owns the session for as long as this composable is in the composition. The caller's onExit
 * decides where to go after a disconnect, and its argument tells a failed connection apart from a
 * voluntary exit.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SessionScreen(prefs: Prefs, computer: Computer, onExit: (String) -> Unit) {
    val ctx = LocalContext.current
    val activity = ctx as Activity
    // The session is created once for this composition, so later changes to prefs or computer do
    // not rebuild it. The device name is trimmed so that an empty manufacturer or model leaves no
    // stray space.
    val session = remember {
        ViewerSession(
            prefs.serverUrl,
            computer.id,
            computer.password,
            (Build.MANUFACTURER + " " + Build.MODEL).trim(),
        ).apply {
            // Quality, sound and clipboard are set before the DisposableEffect calls start, so the
            // session begins with the saved settings.
            quality = prefs.quality
            sound = prefs.sound
            clipboard = prefs.clipboard
        }
    }
    // The bridge shares this same session instance, and its lifetime is tied to the
    // DisposableEffect below.
    val clip = remember { ClipboardBridge(ctx, session) }
    val st by session.state.collectAsState()
    // Set from inside the AndroidView factory; until then SpecialKeys and the toolbar receive
    // null.
    val viewState = remember { mutableStateOf<RemoteScreenView?>(null) }
    val view by viewState
    // The mode lives in three places: this state, prefs and the view. The toolbar handlers update
    // all three together.
    val touchpadState = remember { mutableStateOf(prefs.touchpadMode) }
    val touchpadMode by touchpadState
    var keysVisible by remember { mutableStateOf(false) }
    // The view reports its sticky modifiers into this set, which SpecialKeys highlights.
    val modsState = remember { mutableStateOf(setOf<Int>()) }
    val mods by modsState
    var askExit by remember { mutableStateOf(false) }
    // Shown automatically only until the help dialog has been closed once and prefs.helpShown is
    // saved.
    var help by remember { mutableStateOf(!prefs.helpShown) }

    val imeShown = WindowInsets.isImeVisible

    // The Unit key means this runs once; startSession's SessionDisposable tears it all down.
    DisposableEffect(Unit) { startSession(ctx, session, clip, activity) }

    // Узнаём реальное имя ПК после подключения и запоминаем.
    LaunchedEffect(st.pcName) {
        val name = st.pcName
        // Saves only if a stored computer with this id has a different name. An empty name, a name
        // that already matches, or a computer missing from the saved list causes no write.
        if (name.isNotEmpty() && prefs.computers().any { it.id == computer.id && it.name != name }) {
            prefs.save(computer.copy(name = name))
        }
    }

    // The view is part of the key, so the remote size still reaches it when the screen list
    // arrives before the factory has run. If display 1 is selected but only one screen is listed,
    // getOrNull returns null and nothing is applied. A width of 0 is skipped as well.
    LaunchedEffect(st.screens, st.display, view) {
        val s = st.screens.getOrNull(st.display)
        if (s != null && s.width > 0) {
            view?.remoteW = s.width
            view?.remoteH = s.height
        }
    }

    // При возврате в окно синхронизируем буфер обмена.
    val focused = LocalWindowInfo.current.isWindowFocused
    // A push happens when focus returns, when the connection comes up, or when the clipboard flag
    // changes, but only while the window is focused and connected.
    LaunchedEffect(focused, st.connected, st.clipboard) {
        if (focused && st.connected) clip.push()
    }

    // Back never leaves the screen directly. It opens the confirmation dialog instead.
    BackHandler { askExit = true }

    // Фатальная ошибка — диалог с выходом.
    st.fatal?.let { fatal ->
        AlertDialog(
            onDismissRequest = { onExit(fatal) },
            confirmButton = {
                TextButton(onClick = { onExit(fatal) }) {
                    Text("Понятно")
                }
            },
            title = { Text("Не удалось подключиться") },
            text = { Text(fatal) },
        )
    }

    // The confirm button passes an empty string to onExit, while the fatal dialog passes its
    // message, so the caller can tell the two apart.
    if (askExit) {
        AlertDialog(
            onDismissRequest = { askExit = false },
            confirmButton = {
                TextButton(onClick = { onExit("") }) { Text("Отключиться", color = Rc.warn) }
            },
            dismissButton = { TextButton(onClick = { askExit = false }) { Text("Остаться") } },
            title = { Text("Отключиться от рабочего стола?") },
        )
    }

    // Closing the dialog saves helpShown, so it does not open on its own next time. The Tune menu
    // can still open it again.
    if (help) {
        HelpDialog(now = if (touchpadMode) "Тачпад" else "Касание", onClose = {
            prefs.helpShown = true
            help = false
        })
    }

    // Навбар и отступ под IME — снаружи, так что тулбар управления стоит у самой клавиатуры.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .navigationBarsPadding()
            .imePadding()
    ) {
        // Удалённый экран занимает всё свободное место.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The factory runs once. It gives the view the session, the starting touchpad mode and
            // the mods reader, then publishes the view into state. That triggers a recomposition
            // and the screen-size effect. The update block only re-sets the session; mode changes
            // are pushed to the view directly from the toolbar.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { createRemoteView(session, touchpadState, modsState, viewState, it) },
                update = {
                    it.session = session
                },
            )

            // Статус связи поверх кадра.
            Row(
                modifier = Modifier
                    .padding(8.dp)
                    .background(Color(0xD90E0F12), CircleShape)
                    .border(1.dp, Rc.line2, CircleShape)
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot's colour follows the connected flag.
                Box(
                    Modifier
                        .size(8.dp)
                        .background(if (st.connected) Rc.ok else Rc.warn, CircleShape)
                )
                Spacer(Modifier.width(8.dp))
                // With rttMs 42, fps 30 and relay on, this reads "42 мс · 30 fps · TURN". If rttMs
                // is null, the first part is left out.
                Text(
                    if (st.connected) buildString {
                        st.rttMs?.let { append("$it мс · ") }
                        append("${st.fps} fps")
                        if (st.relay) append(" · TURN")
                    } else "нет связи",
                    color = Rc.ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                )
            }

            // Shown only while disconnected with no fatal error, so it never sits behind the fatal
            // dialog.
            if (!st.connected && st.fatal == null) {
                val shape = RoundedCornerShape(24.dp)
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color(0xE60E0F12), shape)
                        .border(1.dp, Rc.line2, shape)
                        .padding(horizontal = 30.dp, vertical = 26.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    TurningSquare()
                    Spacer(Modifier.height(18.dp))
                    Text(
                        st.title,
                        color = Rc.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Unbounded,
                        letterSpacing = (-0.3).sp,
                    )
                    if (st.sub.isNotEmpty()) {
                        Caption(st.sub, Modifier.padding(top = 6.dp))
                    }
                }
            }
        }

        // Спецклавиши над строкой управления.
        if (keysVisible) {
            // Gets the current view, which may still be null, together with the current modifier
            // set.
            SpecialKeys(view, mods)
        }

        Rule()

        // Единый тулбар: всё управление сеансом — отсюда.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Rc.bg)
                .padding(horizontal = 4.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Acts as a toggle. While the IME is visible, it hides the IME through
            // InputMethodManager using the view's window token; otherwise it shows the IME for
            // the view.
            BarButton(Icons.Outlined.Keyboard, "Клавиатура", imeShown) {
                if (imeShown) view?.let { v ->
                    v.context.getSystemService(InputMethodManager::class.java)
                        ?.hideSoftInputFromWindow(v.windowToken, 0)
                }
                else view?.showKeyboard()
            }
            BarButton(Icons.Outlined.KeyboardCommandKey, "Спецклавиши", keysVisible) {
                keysVisible = !keysVisible
            }
            // The button shows the current mode, and tapping it switches to the other mode. Each
            // branch updates the state, prefs and the view so they stay in step.
            if (touchpadMode) {
                BarButton(Icons.Outlined.Mouse, "Тачпад", false) {
                    toggleTouchpad(prefs, touchpadState, viewState)
                }
            } else {
                BarButton(Icons.Outlined.TouchApp, "Касание", false) {
                    toggleTouchpad(prefs, touchpadState, viewState)
                }
            }
            // Sends a right click through the view; does nothing before the view exists.
            BarTextButton("ПКМ") { view?.rightClick() }
            BarButton(Icons.Outlined.ZoomOutMap, "Сбросить зум", false) { resetZoomView(viewState) }

            // The monitor menu appears only when more than one screen is reported. Picking entry i
            // passes that index to session.switchDisplay.
            if (st.screens.size > 1) {
                var m by remember { mutableStateOf(false) }
                Box(contentAlignment = Alignment.TopStart) {
                    BarButton(Icons.Outlined.DesktopWindows, "Монитор", false) { m = true }
                    DropdownMenu(expanded = m, onDismissRequest = { m = false }) {
                        st.screens.forEachIndexed { i, s ->
                            DropdownMenuItem(
                                text = { Text("${s.name} · ${s.width}×${s.height}") },
                                onClick = {
                                    session.switchDisplay(i)
                                    m = false
                                },
                            )
                        }
                    }
                }
            }

            // The choice is written to prefs so it persists and to the session so it applies
            // during the running session. The check mark is computed by comparing each option with
            // prefs.quality.
            var q by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                BarButton(Icons.Outlined.Tune, "Качество и подсказки", false) { q = true }
                DropdownMenu(expanded = q, onDismissRequest = { q = false }) {
                    listOf("eco", "med", "high").forEach { v ->
                        DropdownMenuItem(
                            text = {
                                Text((if (prefs.quality == v) "✓ " else "") + prefs.qualityLabel(v))
                            },
                            onClick = {
                                prefs.quality = v
                                session.quality = v
                                q = false
                            },
                        )
                    }
                    // A divider separates the quality options from the entry that reopens the help
                    // dialog.
                    Rule()
                    // Sound and clipboard toggles: each goes to the session, is saved in prefs, and
                    // is sent to the computer.
                    DropdownMenuItem(
                        text = {
                            Column {
                                // The toggle inverts the current snapshot. For
                                // example, with st.sound false, on becomes true: the
                                // session and Prefs both get true and a "sound on"
                                // toast is shown.
                                Text("Звук с компьютера",
                                    color = if (st.sound) Rc.accent else Rc.ink
                                )
                                Text(
                                    if (st.sound) "включён · громкость — кнопками телефона"
                                        else "выключен",
                                    color = Rc.muted, fontSize = 12.sp
                                )
                            }
                        },
                        onClick = {
                            q = false
                            val on = !st.sound
                            session.sound = on
                            prefs.sound = on
                            Toast.makeText(ctx,
                                if (on) "Звук включён" else "Звук выключен",
                                Toast.LENGTH_SHORT).show()
                        },
                    )
                    // Works like the sound toggle, but shows no toast; the clipboard push effect
                    // above reacts to the new value.
                    DropdownMenuItem(
                        text = {
                            Column {
                                Text("Буфер обмена",
                                    color = if (st.clipboard) Rc.accent else Rc.ink
                                )
                                Text(
                                    if (st.clipboard) "включён" else "выключен",
                                    color = Rc.muted, fontSize = 12.sp
                                )
                            }
                        },
                        onClick = {
                            q = false
                            val on = !st.clipboard
                            session.clipboard = on
                            prefs.clipboard = on
                        },
                    )
                    DropdownMenuItem(
                        text = { Text("Подсказка: тачпад или касание") },
                        onClick = { help = true; q = false },
                    )
                }
            }
            // Asks for confirmation the same way the back button does.
            BarButton(Icons.AutoMirrored.Outlined.ExitToApp, "Отключиться", false) { askExit = true }
        }
    }
}

/** Кнопка тулбара: пиктограмма над подписью. Активная — в акценте. */
@Composable
private fun BarButton(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    // When active, both the icon and the label use the accent colour. The label also serves as the
    // icon's content description.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            icon,
            contentDescription = label,
            tint = if (active) Rc.accent else Rc.ink,
            modifier = Modifier.size(22.dp),
        )
        BasicText(
            label,
            style = TextStyle(
                color = if (active) Rc.accent else Rc.ink2,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

/** Текстовая кнопка тулбара (ПКМ). */
@Composable
private fun BarTextButton(label: String, onClick: () -> Unit) {
    // Draws the label twice. The upper copy sits in a 22 dp box, the same size as BarButton's
    // icon, so the captions of both button kinds line up in the toolbar row.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.height(22.dp), contentAlignment = Alignment.Center) {
            BasicText(
                label,
                style = TextStyle(color = Rc.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        BasicText(
            label,
            style = TextStyle(
                color = Rc.ink2,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

/*
 * Builds a shorter gesture help dialog of a remote PC session in Jetpack Compose; the session
 * screen shows the fuller one below, and its toolbar buttons are the ones above.
 * The dialog text is static except for the first line, which names the current input mode from a
 * flag. The dialog keeps no state of its own, so the caller decides when it shows and hides it.
 */
// Краткая памятка по жестам.
@Composable
private fun HelpDialog(touchpad: Boolean, onClose: () -> Unit) {
    // When touchpad is true the first dialog line names "Тачпад" as the current mode, and when it
    // is false it names "Касание".
    val now = if (touchpad) "Тачпад" else "Касание"
    // Dismissing outside the dialog and pressing the confirm button both call onClose, so both
    // paths close it the same way.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Понятно") } },
        title = { Text("Управление ПК") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Сейчас режим: $now", fontWeight = FontWeight.SemiBold)
                Text("Быстрый тап — один клик, двойной тап — два клика подряд.")
                Text("Удержание (~0,5 с) — зажатие левой кнопки (перетаскивание, выделение), отпустить — отпустить кнопку.")
                Text("Два пальца удержанием — правый клик; тап двумя пальцами — правый клик. Смотрит: вниз, вверх — колёсико; влево, вправо — навигация назад, вперёд.")
                Text("На ПК зажатие видно красным индикатором у курсора — крестик сразу при касании, кружок, когда клик встанет. Это подтверждение что клик держится, а не метка ошибки: отпустите — исчезнет.")
                Text("Рамка показывает экран ПК — здесь управление и трансляция. Экран телефона лучше не выключать, пока играете: он тоже идёт потоком, его экономия сжимает кадры и мешает картинке.")
            }
        }
    )
}

/*
 * Shows a scrollable help dialog that explains how touch gestures turn into mouse actions in each
 * input mode. HelpDialog wraps a column of HelpBlock title-and-body pairs in an AlertDialog. The
 * caller decides when it is shown: it stays up while composed, so onClose has to remove it.
 */
/**
 * The now string is inserted unchanged into the first sentence, so pass the mode name exactly as
 * the bottom panel shows it.
 */
@Composable
private fun HelpDialog(
    now: String,
    onClose: () -> Unit,
) {
    // Tapping outside and pressing the confirm button both call onClose, so the caller sees the
    // same callback either way.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Как управлять") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The vertical scroll on the column keeps every block reachable on short screens.
                Text("Сейчас включён режим «$now». Режим меняется кнопкой с мышью или пальцем на нижней панели.", fontSize = 14.sp)
                HelpBlock(
                    "Правая кнопка мыши",
                    "• кнопка «ПКМ» на нижней панели — щелчок там, где курсор\n" +
                    "• или коснитесь экрана двумя пальцами сразу\n" +
                    "• в режиме «Касание» ещё и долгое нажатие",
                )
                HelpBlock(
                    "Режим «Тачпад»",
                    "• ведёте пальцем — движется курсор\n" +
                    "• касание — левый щелчок\n" +
                    "• долгое нажатие, затем движение — перетаскивание",
                )
                HelpBlock(
                    "Режим «Касание»",
                    "• касание — левый щелчок в этой точке\n" +
                    "• движение пальцем — перетаскивание\n" +
                    "• долгое нажатие — правый щелчок в этой точке",
                )
                HelpBlock(
                    "В любом режиме",
                    "• два пальца вверх-вниз — прокрутка\n" +
                    "• щипок — увеличить картинку",
                )
                Text(
                    "Эта подсказка, качество картинки и звук с компьютера — в меню кнопки с ползунками.",
                    color = Rc.muted,
                    fontSize = 13.sp,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) {
                Text("Понятно")
            }
        },
    )
}

/**
 * Each body is a single string with bullets on separate lines split by newlines, and the 21sp line
 * height spaces them apart.
 */
@Composable
private fun HelpBlock(title: String, body: String) {
    Column {
        Text(title, fontWeight = FontWeight.SemiBold, color = Rc.accent, fontSize = 15.sp)
        Text(body, color = Rc.ink, fontSize = 14.sp, lineHeight = 21.sp)
    }
}

/*
 * Builds a horizontally scrolling toolbar of on-screen keys for a remote session. Each chip's
 * click forwards a key code or chord to the nullable RemoteScreenView, so no chip does anything
 * while there is no view. Modifier chips take their highlight from the caller's set of held key
 * codes.
 */
// Key codes below are Windows virtual-key codes sent to the remote host.
@Composable
private fun SpecialKeys(view: RemoteScreenView?, modifiers: Set<Int>) {
    Rule()
    // horizontalScroll lets the long row overflow the screen width instead of squeezing the chips.
    Row(
        Modifier.fillMaxWidth().background(Rc.bg).horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Highlighting matches exact codes, so the modifiers set must hold these same left-hand
        // codes (162, 164, 160, 91).
        modifierKey(modifiers, view, "Ctrl", Vk.CTRL)
        modifierKey(modifiers, view, "Alt", Vk.ALT)
        modifierKey(modifiers, view, "Shift", Vk.SHIFT)
        modifierKey(modifiers, view, "Win", Vk.WIN)
        // Copy and Paste send Ctrl with C (67) or V (86) as one chord, independent of the toggled
        // modifiers.
        KeyChip("Копировать", false) { view?.combo(Vk.CTRL, 67) }
        KeyChip("Вставить", false) { view?.combo(Vk.CTRL, 86) }
        KeyChip("Пуск", false) { view?.combo(Vk.WIN) }
        specialKey(view, "Esc", Vk.ESC)
        specialKey(view, "Tab", Vk.TAB)
        specialKey(view, "Enter", Vk.ENTER)
        specialKey(view, "⌫", Vk.BACK)
        specialKey(view, "Del", Vk.DELETE)
        specialKey(view, "←", Vk.LEFT)
        specialKey(view, "↑", Vk.UP)
        specialKey(view, "↓", Vk.DOWN)
        specialKey(view, "→", Vk.RIGHT)
        specialKey(view, "Home", Vk.HOME)
        specialKey(view, "End", Vk.END)
        specialKey(view, "PgUp", Vk.PGUP)
        specialKey(view, "PgDn", Vk.PGDN)
        KeyChip("Alt+Tab", false) { view?.combo(Vk.ALT, Vk.TAB) }
        KeyChip("Win+D", false) { view?.combo(Vk.WIN, 68) }
        // Sends Ctrl+Shift+Esc as a single chord.
        KeyChip("Диспетчер", false) { view?.combo(Vk.CTRL, Vk.SHIFT, Vk.ESC) }
        KeyChip("Ctrl+Alt+Del", false) { sendCtrlAltDel(view) }
        KeyChip("PrtSc", false) { sendPrintScreen(view) }
        // Produces F1 through F12; each code comes from Vk.f.
        for (i in 1..12) {
            specialKey(view, "F$i", Vk.f(i))
        }
    }
}

@Composable
private fun modifierKey(modifiers: Set<Int>, view: RemoteScreenView?, label: String, vk: Int) {
    // Membership only sets the highlight; every click calls toggleModifier.
    val active = modifiers.contains(vk)
    KeyChip(label, active) { view?.toggleModifier(vk) }
}

@Composable
private fun specialKey(view: RemoteScreenView?, label: String, vk: Int) {
    // Non-modifier chips are never shown as active.
    KeyChip(label, false) { view?.pressKey(vk) }
}

/** Клавиша панели; активная (зажатый модификатор) залита Rc.blue. */
@Composable
private fun KeyChip(label: String, active: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .clip(shape)
            .background(if (active) Rc.blue else Rc.raised)
            .border(1.dp, if (active) Rc.blue else Rc.line2, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(label, color = if (active) Color.White else Rc.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

private fun sendCtrlAltDel(view: RemoteScreenView?) { view?.sas() }

private fun sendPrintScreen(view: RemoteScreenView?) { view?.pressKey(Vk.PRINT) }
