/*
 * Shows a scrollable help dialog that explains how touch gestures turn into mouse actions in each
 * input mode. HelpDialog wraps a column of HelpBlock title-and-body pairs in an AlertDialog. The
 * caller decides when it is shown: it stays up while composed, so onClose has to remove it.
 */
package local.nexremote.viewer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
