/*
 * Builds a horizontally scrolling toolbar of on-screen keys for a remote session. Each chip's
 * click forwards a key code or chord to the nullable RemoteScreenView, so no chip does anything
 * while there is no view. Modifier chips take their highlight from the caller's set of held key
 * codes.
 */
package local.nexremote.viewer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
        modifierKey(modifiers, view, "Ctrl", 162)
        modifierKey(modifiers, view, "Alt", 164)
        modifierKey(modifiers, view, "Shift", 160)
        modifierKey(modifiers, view, "Win", 91)
        // Copy and Paste send Ctrl with C (67) or V (86) as one chord, independent of the toggled
        // modifiers.
        KeyChip("Копировать", false) { view?.combo(162, 67) }
        KeyChip("Вставить", false) { view?.combo(162, 86) }
        KeyChip("Пуск", false) { view?.combo(91) }
        specialKey(view, "Esc", 27)
        specialKey(view, "Tab", 9)
        specialKey(view, "Enter", 13)
        specialKey(view, "⌫", 8)
        specialKey(view, "Del", 46)
        specialKey(view, "←", 37)
        specialKey(view, "↑", 38)
        specialKey(view, "↓", 40)
        specialKey(view, "→", 39)
        specialKey(view, "Home", 36)
        specialKey(view, "End", 35)
        specialKey(view, "PgUp", 33)
        specialKey(view, "PgDn", 34)
        KeyChip("Alt+Tab", false) { view?.combo(164, 9) }
        KeyChip("Win+D", false) { view?.combo(91, 68) }
        // Sends Ctrl+Shift+Esc as a single chord.
        KeyChip("Диспетчер", false) { view?.combo(162, 160, 27) }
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
