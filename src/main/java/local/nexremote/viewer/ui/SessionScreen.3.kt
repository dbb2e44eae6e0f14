/*
 * Builds the control-bar buttons and the gesture help dialog of a remote PC session in Jetpack
 * Compose. Both bar buttons take a fixed 44 dp square so icon and text buttons line up in one row.
 * The dialog text is static except for the first line, which names the current input mode from a
 * flag. The dialog keeps no state of its own, so the caller decides when it shows and hides it.
 */
package local.nexremote.viewer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun BarButton(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    // When active is true, a rounded 14 dp fill appears and the icon tint turns white. When it is
    // false, the background stays transparent. The label also serves as the icon's accessibility
    // description.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(44.dp)
            .background(if (active) Rc.blue else Color.Transparent, RoundedCornerShape(14.dp)),
    ) { Icon(icon, contentDescription = label, tint = if (active) Color.White else Rc.ink) }
}

@Composable
private fun BarTextButton(label: String, onClick: () -> Unit) {
    // Zero content padding gives the label the whole 44 dp box. maxLines = 1 keeps a long label on
    // one line instead of wrapping.
    TextButton(onClick = onClick, modifier = Modifier.size(44.dp), contentPadding = PaddingValues(0.dp)) {
        Text(label, color = Rc.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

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
