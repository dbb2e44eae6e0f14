package local.nexremote.viewer.ui

import androidx.compose.runtime.MutableLongState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

import local.nexremote.viewer.net.AppUpdater
import local.nexremote.viewer.net.SiteUpdate

/** Скачивает обновление; останавливается, когда корутина отменена. */
private fun CoroutineScope.startUpdate(update: SiteUpdate, file: File, received: MutableLongState) {
    // The stop check runs in this scope, so cancelling the coroutine makes isActive false and the
    // download stops; progress goes into received.
    AppUpdater.download(update, file, { setReceived(received, it) }) { !isActive }
}
