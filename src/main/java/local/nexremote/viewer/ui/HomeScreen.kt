/*
 * Builds the start screen of the remote viewer. It has a form for a nine-digit computer ID and a
 * password, a list of saved computers, and a card that offers an app update. The screen keeps its
 * own Compose state for the form fields, the saved list read from Prefs, a message, and the update
 * flow. The helper classes and functions at the end get lambdas that write back into that state.
 * On first composition it looks for an update off the main thread, and the card then drives
 * download, cancel, install and hide through one shared Job and a byte counter.
 */
package local.nexremote.viewer.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import local.nexremote.viewer.data.Computer
import local.nexremote.viewer.data.Prefs
import local.nexremote.viewer.net.AppUpdater
import local.nexremote.viewer.net.SiteUpdate
import local.nexremote.viewer.net.UpdateError

/** Горизонтальный отступ главного экрана. */
internal val Side = 20.dp

private val Headline = TextStyle(
    fontSize = 27.sp, fontWeight = FontWeight.SemiBold,
    fontFamily = Unbounded, letterSpacing = (-0.8).sp, lineHeight = 33.sp,
)

/** Человеческий вид 9-значного ID: группы по три цифры. */
fun formatId(id: String): String = id.chunked(3).joinToString(" ")

@Composable
fun HomeScreen(
    prefs: Prefs,
    error: String?,
    onConnect: (Computer) -> Unit,
) {
    // The raw ID holds digits only, because spaces are added just for display by IdTransformation,
    // so the length check on connect counts digits.
    var id by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var keep by remember { mutableStateOf(true) }
    // A snapshot of the stored computers; it is reread from prefs after every save or removal
    // rather than edited in place, so it matches what Prefs returns.
    var saved by remember { mutableStateOf(prefs.computers()) }
    // Starts with the error passed in by the caller and is later overwritten by form validation
    // and by the saved-row password prompt.
    var message by remember { mutableStateOf(error) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var update by remember { mutableStateOf<SiteUpdate?>(null) }
    var updateHidden by remember { mutableStateOf(false) }
    // Уже скачанный и подходящий APK ставится без новой загрузки.
    var updateReady by remember { mutableStateOf(false) }
    var updateError by remember { mutableStateOf<String?>(null) }
    // Bytes received so far, or -1 when no download is running; the card derives its percentage
    // from this value, and the download's progress callback writes it through setReceived.
    val received = remember { mutableLongStateOf(-1L) }
    // Holds the running download so that a second tap, Cancel and Hide all reach the same Job.
    var download by remember { mutableStateOf<Job?>(null) }
    // Проверяем обновление при открытии экрана.
    LaunchedEffect(Unit) {
        val file = AppUpdater.file(context)
        val found = withContext(Dispatchers.IO) { findUpdate(context, prefs, file) }
        // Readiness is checked only when an update was found, and it is assigned before update, so
        // when the card appears its ready flag is already in place.
        updateReady = found != null && withContext(Dispatchers.IO) { isUpdateReady(found, file) }
        update = found
    }

    fun startUpdate(u: SiteUpdate) {
        // Повторный тап during download не должен запускать вторую параллельную загрузку.
        if (download?.isActive == true) return
        updateError = null
        // Setting the counter to 0 before launch makes percent non-null at once, so the card
        // switches to its Cancel state before the first bytes arrive.
        received.longValue = 0L
        // The job runs in the composition's scope, so leaving the screen cancels it together with
        // the download.
        download = scope.launch {
            val file = AppUpdater.file(context)
            try {
                // The download call does not suspend, so it runs on the IO dispatcher; cancelling
                // the job turns off isActive, which is the stop check passed to the download.
                withContext(Dispatchers.IO) { startUpdate(u, file, received) }
                // The order matters: clearing the counter removes the percentage so the card shows
                // its ready state, and installation then starts from the same file.
                received.longValue = -1L
                updateReady = true
                AppUpdater.install(context, file)
            } catch (e: UpdateError) {
                // Only UpdateError is handled here; the counter goes back to -1 so the card leaves
                // its Cancel state, and the message takes the place of the size line.
                received.longValue = -1L
                updateError = e.message
            }
        }
    }

    // A local function so the saved rows can receive it as a function reference.
    fun connect(c: Computer) = onConnect(c)

    Surface(modifier = Modifier.fillMaxSize(), color = Rc.bg, contentColor = Rc.ink) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // Paints a radial glow near the top-right corner, centred at 95% of the width
                    // on the top edge, with a radius of 95% of the width.
                    drawRect(
                        Brush.radialGradient(
                            listOf(Color(0x593559EA), Color.Transparent),
                            center = Offset(size.width * 0.95f, 0f),
                            radius = size.width * 0.95f,
                        ),
                    )
                }
                .safeDrawingPadding()
                .imePadding(),
        ) {
            item { header() }

            // The card is emitted only while an update exists and has not been hidden; hiding
            // lasts as long as this remembered state.
            update?.takeIf { !updateHidden }?.let { u ->
                item {
                    // -1: загрузка не идёт, процента нет.
                    val r = received.longValue
                    // For example, 5,242,880 bytes received of a 20,971,520-byte update gives 25.
                    // The idle marker -1, or a size of 0 or less, gives null, which the card
                    // treats as not downloading.
                    val percent =
                        if (r >= 0 && u.size > 0) (r * 100 / u.size).toInt() else null
                    // Cancel and Hide both cancel the job and reset the counter at once without
                    // waiting for it; Hide also removes the card, and Install reuses the file
                    // already on disk instead of downloading again.
                    UpdateCard(
                        update = u,
                        percent = percent,
                        ready = updateReady,
                        error = updateError,
                        onStart = { startUpdate(u) },
                        onCancel = { download?.cancel(); received.longValue = -1L },
                        onInstall = { AppUpdater.install(context, AppUpdater.file(context)) },
                        onHide = { download?.cancel(); received.longValue = -1L; updateHidden = true },
                    )
                }
            }

            item {
                Column(
                    modifier = Modifier
                        .padding(horizontal = Side)
                        .padding(top = 18.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Подключение", style = Headline)
                    Text("к компьютеру", style = Headline.copy(brush = Rc.highlight))
                    Spacer(Modifier.height(26.dp))
                    // Input keeps only digits, and no more than nine of them, so pasting
                    // 123-456-7890 stores 123456789, which IdTransformation then shows as 123 456
                    // 789.
                    RcField(
                        value = id,
                        onValueChange = { id = it.filter(Char::isDigit).take(9) },
                        label = "ID компьютера",
                        placeholder = "000 000 000",
                        singleLine = true,
                        keyboard = KeyboardType.Number,
                        transformation = IdTransformation,
                    )
                    Spacer(Modifier.height(16.dp))
                    RcField(
                        value = password,
                        onValueChange = { password = it },
                        label = "Пароль",
                        singleLine = true,
                        keyboard = KeyboardType.Password,
                        transformation = PasswordVisualTransformation(),
                    )
                    // The whole row, label included, toggles the checkbox.
                    Row(
                        modifier = Modifier
                            .padding(top = 18.dp)
                            .clickable { keep = !keep }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RcCheck(keep)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "Запомнить компьютер и пароль",
                            color = if (keep) Rc.ink else Rc.muted,
                            fontSize = 15.sp,
                        )
                    }
                    message?.let {
                        Text(it, modifier = Modifier.padding(top = 14.dp), color = Rc.bad, fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(22.dp))
                    // The checks run in order: a wrong ID length is reported before an empty
                    // password, and only a form that passes both builds a Computer.
                    RcButton(
                        text = "Подключиться",
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            if (id.length != 9) message = "ID состоит из 9 цифр"
                            else if (password.isEmpty()) message = "Введите пароль"
                            else {
                                // The name comes from a saved entry with the same ID, or stays
                                // empty for a new one, so reconnecting with keep on does not lose
                                // a stored name.
                                val c = Computer(id, saved.find { it.id == id }?.name ?: "", password)
                                // The computer is saved before connecting, and the list is reread
                                // from prefs so a new or changed entry shows at once.
                                if (keep) { prefs.save(c); saved = prefs.computers() }
                                connect(c)
                            }
                        },
                    )
                }
            }

            if (saved.isNotEmpty()) {
                item { savedHeader() }
                // Rows are keyed by computer ID, so IDs must be unique within the list; the keys
                // let Compose keep each row's identity across removals.
                itemsIndexed(saved, key = { _, c -> c.id }) { i, c ->
                    savedRow(saved, i, c, { saved = it }, ::connect, { id = it }, { message = it }, prefs)
                }
                item { savedFooter() }
            }

            item {
                // The version is looked up once for this item; a failed lookup or a null
                // versionName leaves the version empty.
                val version = remember {
                    runCatching {
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    }.getOrNull() ?: ""
                }
                Caption(
                    "Версия $version",
                    Modifier.padding(horizontal = Side, vertical = 18.dp),
                    Rc.dim,
                )
            }
        }
    }
}

@Composable
private fun UpdateCard(
    update: SiteUpdate,
    percent: Int?,
    ready: Boolean,
    error: String?,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    onHide: () -> Unit,
) {
    // Adding half a mebibyte before the integer division rounds to the nearest MB. For example,
    // 1,572,864 bytes gives 2, 1,468,006 bytes gives 1, and anything under 524,288 bytes gives 0.
    val mb = (update.size + (1 shl 19)) / (1 shl 20) // round-half-up до МБ
    Column(
        modifier = Modifier
            .padding(horizontal = Side)
            .padding(bottom = 6.dp)
            .fillMaxWidth()
            .background(Rc.field, RoundedCornerShape(22.dp))
            .padding(start = 18.dp, top = 6.dp, end = 6.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                when {
                    // A download in progress takes priority over the ready title and the available
                    // title.
                    percent != null -> "Загрузка $percent%"
                    ready -> "Версия ${update.versionName} загружена"
                    else -> "Доступна версия ${update.versionName}"
                },
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            IconButton(onClick = onHide) { closeIcon() }
        }
        // An error message replaces the description until the next attempt clears it in
        // startUpdate.
        Text(
            error ?: if (ready) {
                "Осталось установить: настройки и сохранённые компьютеры останутся"
            } else {
                "$mb МБ, скачивается с сервера"
            },
            modifier = Modifier.padding(end = 12.dp),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(14.dp))
        // Follows the same priority as the title: Cancel during a download, then Install when
        // ready, then Retry after an error, and otherwise Update; Retry and Update both call
        // onStart.
        val (label, action) = when {
            percent != null -> "Отмена" to onCancel
            ready -> "Установить" to onInstall
            error != null -> "Повторить" to onStart
            else -> "Обновить" to onStart
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Rc.ink)
                .clickable(onClick = action)
                .padding(horizontal = 22.dp, vertical = 11.dp),
        ) {
            Text(label, color = Rc.bg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Shared composable pieces used by the home screen.

// Header row with the app logo and title.
@Composable
private fun header() {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = Side, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(Rc.field, shape = RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Outlined.DesktopWindows,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = Color.White
            )
        }
        Spacer(modifier = Modifier.width(11.dp))
        Text(
            text = "Nex Remote",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Unbounded,
            letterSpacing = (-0.3).sp
        )
    }
}

@Composable
private fun savedHeader() {
    Caption(
        text = "Сохранённые",
        modifier = Modifier.padding(start = Side, end = Side, bottom = 8.dp)
    )
}

@Composable
private fun deleteIcon() {
    Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = "Удалить",
        tint = Rc.dim
    )
}

@Composable
private fun savedFooter() {
    Spacer(modifier = Modifier.height(22.dp))
}

@Composable
private fun closeIcon() {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "Позже",
        modifier = Modifier.size(20.dp),
        tint = Color.White.copy(alpha = 0.8f)
    )
}

/*
 * Shows a typed ID in groups of three digits in a Compose text field while keeping the cursor
 * consistent. filter formats the raw text with formatId and pairs the result with an OffsetMapping
 * that converts cursor offsets in both directions.
 */
/** Shows the ID in groups of three digits separated by spaces. */
private object IdTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val out = formatId(text.text)
        // For raw 1234, shown as "123 4", digit offset 4 maps to 5 and transformed offset 5 maps
        // back to 4; for raw 123 the forward value 4 is clamped to 3, because formatId adds no
        // trailing space.
        val map = object : OffsetMapping {
            // digit offset -> offset in the formatted string (one space after each 3 digits)
            override fun originalToTransformed(offset: Int) = (offset + offset / 3).coerceAtMost(out.length)
            // Inverse of the mapping above: every four formatted characters hold three digits and
            // one space, so offset 9 gives 9 - 2 = 7. The result is clamped to the raw text
            // length.
            override fun transformedToOriginal(offset: Int) = (offset - offset / 4).coerceAtMost(text.length)
        }
        return TransformedText(AnnotatedString(out), map)
    }
}

/** Проверяет сайт и удаляет скачанный файл, если обновления нет. */
private suspend fun findUpdate(context: Context, prefs: Prefs, file: File): SiteUpdate? {
    // When no update is found, any earlier download is deleted, so a stale file is not later taken
    // as ready.
    val update = AppUpdater.check(context, prefs.serverUrl)
    if (update == null) file.delete()
    return update
}

/** Проверяет скачанное обновление. */
private suspend fun isUpdateReady(found: SiteUpdate, file: File): Boolean {
    return AppUpdater.isReady(found, file)
}

/** Скачивает обновление; останавливается, когда корутина отменена. */
private fun CoroutineScope.startUpdate(update: SiteUpdate, file: File, received: MutableLongState) {
    // isActive belongs to the calling scope, the withContext block in HomeScreen's startUpdate, so
    // cancelling the download Job stops the transfer through this check; each progress value goes
    // straight into the shared counter.
    AppUpdater.download(update, file, { setReceived(received, it) }) { !isActive }
}

private class ConnectOrAskPassword(
    private val computer: Computer,
    private val idState: (String) -> Unit,
    private val messageState: (String) -> Unit,
    private val onConnect: (Computer) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A computer stored without a password is not connected; instead its ID is put into the
        // form and a prompt names it, for example "Введите пароль для 123 456 789".
        if (computer.password.isEmpty()) {
            setId(idState, computer.id)
            setMessage(messageState, "Введите пароль для ${formatId(computer.id)}")
        } else connect(onConnect, computer)
    }
}

private class RemoveComputer(
    private val prefs: Prefs,
    private val computer: Computer,
    private val savedState: (List<Computer>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The list is reloaded from prefs after the removal rather than filtered locally, so the
        // screen shows what is actually stored.
        prefs.remove(computer.id)
        setSaved(savedState, prefs.computers())
    }
}

private fun setId(idState: (String) -> Unit, value: String) = idState(value)

private fun setMessage(messageState: (String) -> Unit, value: String) = messageState(value)

private fun connect(onConnect: (Computer) -> Unit, computer: Computer) = onConnect(computer)

private fun setSaved(savedState: (List<Computer>) -> Unit, value: List<Computer>) = savedState(value)

/**
 * Receives the progress values from the download callback in startUpdate, and the percentage on
 * the update card follows them.
 */
private fun setReceived(receivedState: MutableLongState, value: Long) {
    receivedState.longValue = value
}

/** Сохранённый компьютер: тап подключает (или просит пароль), корзина удаляет. */
@Composable
private fun savedRow(
    saved: List<Computer>,
    index: Int,
    computer: Computer,
    savedState: (List<Computer>) -> Unit,
    onConnect: (Computer) -> Unit,
    idState: (String) -> Unit,
    messageState: (String) -> Unit,
    prefs: Prefs,
) {
    Column(Modifier.padding(horizontal = Side)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = ConnectOrAskPassword(computer, idState, messageState, onConnect))
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // A computer saved without a name is shown by its ID alone.
                Text(computer.name.ifEmpty { formatId(computer.id) }, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                // The ID subtitle appears only under a named entry, since an unnamed entry already
                // shows its ID as the title.
                if (computer.name.isNotEmpty()) Caption(formatId(computer.id))
            }
            // Tapping the bin only removes the entry; it changes neither the form nor the message.
            IconButton(onClick = RemoveComputer(prefs, computer, savedState)) { deleteIcon() }
        }
        // A hairline between rows, none under the last.
        if (index < saved.lastIndex) Rule()
    }
}
