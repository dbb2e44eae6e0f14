/*
 * Shows a remote-viewing session: it collects the session state flow and, if the remote side
 * offers the "avc" codec, lays out an adaptive list/detail scaffold. The list pane holds a header
 * row with a back chip, the session title, a display picker and a settings menu. The detail pane
 * shows the remote screen once a display is known, or a connection status otherwise. Menu actions
 * send each choice to ViewerSession, and quality, sound and clipboard are also stored through
 * Prefs, while highlights change only when the next SessionState arrives.
 */
package local.nexremote.viewer.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.layout.PaneAdaptedValue
import androidx.compose.material3.adaptive.navigation.NavigableListDetailPaneScaffold
import androidx.compose.material3.adaptive.navigation.rememberSupportingPaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import local.nexremote.viewer.data.Prefs
import local.nexremote.viewer.rtc.ViewerSession

/**
 * Reads session state from the flow rather than keeping its own copy. ViewerSession receives
 * commands, ClipboardBridge is toggled with the clipboard setting, and Prefs supplies the starting
 * spotlight value and stores menu choices. onBack is the exit used by the back chip, the
 * disconnect button, the fallback screen and narrow-layout back.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3AdaptiveApi::class)
@Composable
fun SessionScreen(
    state: StateFlow<SessionState>,
    session: ViewerSession,
    clip: ClipboardBridge,
    prefs: Prefs,
    timer: State<Int>,
    closeReason: String?,
    motion: Boolean,
    onBack: () -> Unit,
) {
    // Every visibility and highlight decision below reads this snapshot, so each emission of the
    // flow recomposes the screen.
    val s by state.collectAsState()
    val context = LocalContext.current
    // Remembered, so the codec list is queried only on first composition; a change in support
    // during the session is not picked up.
    val codecs = remember { session.supportedCodecs() }
    val scope = rememberCoroutineScope()
    val navigator = rememberSupportingPaneScaffoldNavigator()
    // True when the scaffold shows the list pane expanded. It switches both the list pane's side
    // padding and what back does inside the viewport.
    val expanded = navigator.scaffoldValue
        .get(ListDetailPaneScaffoldRole.List) == PaneAdaptedValue.Expanded
    var confirmStop by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var keysDown by remember { mutableStateOf(0) }
    // Taken from Prefs once, on first composition.
    var spotlight by remember { mutableStateOf(prefs.spotlight()) }

    // The early return happens before BackHandler is installed, so on this fallback screen system
    // back is not intercepted here. Its only action leads to onBack.
    if (!codecs.contains("avc")) {
        Screen("Сессия завершена",
            extra = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "Этот компьютер кодирует только H.265 (HEVC).\n" +
                            "Приложение пока умеет только H.264 (AVC).",
                        color = Rc.muted
                    )
                }
            },
            primary = { FlatButton("Назад", onBack, Modifier.fillMaxWidth()) }
        )
        return
    }

    // While a display is being shown, back does not leave the screen. It sets confirmStop and
    // tells the session to release every key. Before any display exists, back calls onBack
    // directly.
    BackHandler {
        if (s.display.isNotEmpty()) {
            confirmStop = true
            session.releaseAllKeys()
        } else {
            onBack()
        }
    }

    NavigableListDetailPaneScaffold(
        navigator = navigator,
        listPane = {
            AnimatedPane(modifier = Modifier.background(Rc.bg)) {
                // The narrower 10 dp side padding applies when the list pane is expanded beside
                // the detail pane.
                Column(
                    Modifier
                        .fillMaxSize()
                        .systemBarsPadding()
                        .padding(horizontal = if (expanded) 10.dp else Rc.pad),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                ) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Like the menu icons, the back chip is enabled only while s.input is
                        // true.
                        Chip("◀", enabled = s.input, onClick = onBack)
                        // This spacer and the one after the title have equal weight, so the title
                        // sits centred between the chip and the two menu icons.
                        Spacer(Modifier.weight(1f))
                        HeaderText(s.title, modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.weight(1f))
                        // Each dropdown keeps its own remembered open flag, so the display and
                        // settings menus open on their own.
                        var open by remember { mutableStateOf(false) }
                        Box {
                            Genc("▭", "", s.input, { open = true })
                            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                                // Every entry closes the menu first, then asks the session to
                                // switch to that screen's index.
                                s.screens.forEach { screen ->
                                    DropdownMenuItem(
                                        text = { Text(screen.name) },
                                        onClick = {
                                            open = false
                                            session.switchDisplay(screen.index)
                                        },
                                    )
                                }
                            }
                        }
                        var qOpen by remember { mutableStateOf(false) }
                        Box {
                            Genc("⋮", "", s.input, { qOpen = true })
                            // Holds the quality choices, the sound toggle, the clipboard toggle
                            // and help.
                            DropdownMenu(expanded = qOpen, onDismissRequest = { qOpen = false }) {
                                // quality options: key, label, description
                                listOf(
                                    Triple("detail", "Чёткость", "резкий текст, до 30 кадров/с"),
                                    Triple("motion", "Плавность", "видео и прокрутка, до 60 кадров/с"),
                                ).forEach { (k, label, about) ->
                                    DropdownMenuItem(
                                        text = {
                                            Column {
                                                // The accent follows s.quality from the state, not
                                                // the tap. A chosen option lights up only after the
                                                // session reports the new value.
                                                Text(label, color = if (s.quality == k) Rc.accent else Rc.ink)
                                                Text(about, color = Rc.muted, fontSize = 12.sp)
                                            }
                                        },
                                        onClick = {
                                            qOpen = false
                                            session.setQuality(k)
                                            prefs.setQuality(k)
                                            Toast.makeText(context, "$label: $about", Toast.LENGTH_SHORT).show()
                                        },
                                    )
                                }
                                // Separates the quality choices from the toggles below.
                                Rule(Rc.line2)
                                DropdownMenuItem(
                                    text = {
                                        Column {
                                            // The toggle inverts the current snapshot. For
                                            // example, with s.sound false, on becomes true: the
                                            // session and Prefs both get true and a "sound on"
                                            // toast is shown.
                                            Text("Звук с компьютера",
                                                color = if (s.sound) Rc.accent else Rc.ink
                                            )
                                            Text(
                                                if (s.sound) "включён · громкость — кнопками телефона"
                                                    else "выключен",
                                                color = Rc.muted, fontSize = 12.sp
                                            )
                                        }
                                    },
                                    onClick = {
                                        qOpen = false
                                        val on = !s.sound
                                        session.setSound(on)
                                        prefs.setSound(on)
                                        Toast.makeText(context,
                                            if (on) "Звук включён" else "Звук выключен",
                                            Toast.LENGTH_SHORT).show()
                                    },
                                )
                                // Works like the sound toggle, but also passes the new value and
                                // the context to the clipboard bridge, and shows no toast.
                                DropdownMenuItem(
                                    text = {
                                        Column {
                                            Text("Буфер обмена",
                                                color = if (s.clipPush) Rc.accent else Rc.ink
                                            )
                                            Text(
                                                if (s.clipPush) "включён" else "выключен",
                                                color = Rc.muted, fontSize = 12.sp
                                            )
                                        }
                                    },
                                    onClick = {
                                        qOpen = false
                                        val on = !s.clipPush
                                        session.setClipPush(on)
                                        prefs.setClipPush(on)
                                        clip.setEnabled(context, on)
                                    },
                                )
                                // Only sets showHelp.
                                DropdownMenuItem(
                                    text = { Text("Справка") },
                                    onClick = {
                                        qOpen = false
                                        showHelp = true
                                    },
                                )
                            }
                        }
                    }

                    // If motion is on, an animation fills the free height. If not, a hint and a
                    // button that opens the detail pane take its place.
                    if (motion) {
                        MotionEarth(modifier = Modifier.weight(1f).padding(vertical = Rc.pad))
                    } else {
                        Text("Содержимое экрана показано в правой панели",
                            style = androidx.compose.ui.text.TextStyle(textAlign = TextAlign.Center),
                            color = Rc.faint, fontSize = 13.sp)
                        Spacer(Modifier.weight(1f))
                        // navigateTo is a suspend call, so it runs in the composition-scoped
                        // coroutine scope.
                        FlatButton("Показать экран →", onClick = {
                            scope.launch { navigator.navigateTo(ListDetailPaneScaffoldRole.Detail) }
                        }, Modifier.fillMaxWidth())
                    }

                    // A very small weight keeps a little flexible space below the content without
                    // pushing it upward.
                    Spacer(Modifier.weight(.01f))
                }
            }
        },
        detailPane = {
            AnimatedPane(modifier = Modifier.background(Color.Black)) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // A non-empty display is the sign that streaming has started. Until then the
                    // pane shows status text.
                    if (s.display.isNotEmpty()) {
                        Viewport(
                            session, motion, keysDown, spotlight,
                            onBack = {
                                if (expanded) scope.launch { navigator.navigateBack() }
                                else onBack()
                            },
                            modifier = Modifier.padding(if (expanded) 1.dp else 10.dp)
                        )
                    } else {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // Checked in order, so Failed wins over waitingApproval. A session
                            // that fails while awaiting approval shows the failure text.
                            when {
                                s.phase == Phase.Failed ->
                                    Text("сессия оборвалась", color = Rc.faint, fontSize = 13.sp)
                                s.waitingApproval -> {
                                    Text("ожидание разрешения...", color = Rc.faint, fontSize = 13.sp)
                                    // maxLines = 1 keeps the approval prompt to one line so the
                                    // button below does not shift.
                                    Text("подтвердите подключение за компьютером",
                                        color = Rc.faint, fontSize = 13.sp, maxLines = 1)
                                }
                                else -> Text("подключение...", color = Rc.faint, fontSize = 13.sp)
                            }
                            Spacer(Modifier.height(6.dp))
                            // Disconnecting here goes through the same onBack as the header chip,
                            // and is also enabled only while s.input is true.
                            Genc("Отключиться", "", s.input, onBack)
                        }
                    }
                }
            }
        },
        modifier = Modifier,
    )
}
