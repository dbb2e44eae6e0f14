/*
 * Runs one remote desktop session on screen. It builds a ViewerSession from the saved preferences
 * and the chosen computer, and a clipboard bridge that is started and stopped together with it.
 * The session's state flow drives the status pill, the connecting card, the dialogs and the
 * monitor menu. Toolbar actions are sent to the RemoteScreenView, the session or the preferences.
 * The view reference stays null until the AndroidView factory has run, so every toolbar action
 * reaches the view through a safe call. Leaving always goes through onExit, which gets the fatal
 * error text or an empty string.
 */
package local.nexremote.viewer.ui

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import local.nexremote.viewer.data.Computer
import local.nexremote.viewer.data.Prefs
import local.nexremote.viewer.rtc.ViewerSession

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
    var view by remember { mutableStateOf<RemoteScreenView?>(null) }
    // The mode lives in three places: this state, prefs and the view. The toolbar handlers update
    // all three together.
    var touchpadMode by remember { mutableStateOf(prefs.touchpadMode) }
    var keysVisible by remember { mutableStateOf(false) }
    // The view reads this through a lambda, not a copy, so it always sees the current set without
    // being recreated.
    var mods by remember { mutableStateOf(setOf<String>()) }
    var askExit by remember { mutableStateOf(false) }
    // Shown automatically only until the help dialog has been closed once and prefs.helpShown is
    // saved.
    var help by remember { mutableStateOf(!prefs.helpShown) }

    val imeShown = WindowInsets.isImeVisible

    // The Unit key means this runs once. Teardown goes in reverse order: the keep-screen-on flag
    // is cleared, the clipboard stops, and the session closes last.
    DisposableEffect(Unit) {
        session.start()
        clip.start()
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            clip.stop()
            session.close()
        }
    }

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
        HelpDialog(touchpad = touchpadMode, onClose = {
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
                factory = {
                    RemoteScreenView(it).apply {
                        this.session = session
                        this.touchpadMode = touchpadMode
                        this.mods = { mods }
                        view = this
                    }
                },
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
            // InputMethodManager using the view's window token; otherwise it only requests focus
            // for the view.
            BarButton(Icons.Outlined.Keyboard, "Клавиатура", imeShown) {
                if (imeShown) view?.let { v ->
                    v.context.getSystemService(InputMethodManager::class.java)
                        ?.hideSoftInputFromWindow(v.windowToken, 0)
                }
                else view?.requestFocus()
            }
            BarButton(Icons.Outlined.KeyboardCommandKey, "Спецклавиши", keysVisible) {
                keysVisible = !keysVisible
            }
            // The button shows the current mode, and tapping it switches to the other mode. Each
            // branch updates the state, prefs and the view so they stay in step.
            if (touchpadMode) {
                BarButton(Icons.Outlined.Mouse, "Тачпад", false) {
                    touchpadMode = false
                    prefs.touchpadMode = false
                    view?.touchpadMode = false
                }
            } else {
                BarButton(Icons.Outlined.TouchApp, "Касание", false) {
                    touchpadMode = true
                    prefs.touchpadMode = true
                    view?.touchpadMode = true
                }
            }
            // Sends a right click through the view; does nothing before the view exists.
            BarTextButton("ПКМ") { view?.rightClick() }
            BarButton(Icons.Outlined.ZoomOutMap, "Сбросить зум", false) { view?.resetView() }

            // The monitor menu appears only when more than one screen is reported. Picking entry i
            // passes that index to session.switchScreen.
            if (st.screens.size > 1) {
                var m by remember { mutableStateOf(false) }
                Box(contentAlignment = Alignment.TopStart) {
                    BarButton(Icons.Outlined.DesktopWindows, "Монитор", false) { m = true }
                    DropdownMenu(expanded = m, onDismissRequest = { m = false }) {
                        st.screens.forEachIndexed { i, s ->
                            DropdownMenuItem(
                                text = { Text("${s.name} · ${s.width}×${s.height}") },
                                onClick = {
                                    session.switchScreen(i)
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
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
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
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            ),
        )
    }
}
