package local.nexremote.viewer.ui

import android.content.Context

import java.io.File

import local.nexremote.viewer.data.Prefs
import local.nexremote.viewer.net.AppUpdater
import local.nexremote.viewer.net.SiteUpdate

/** Проверяет сайт и удаляет скачанный файл, если обновления нет. */
private suspend fun findUpdate(context: Context, prefs: Prefs, file: File): SiteUpdate? {
    val update = AppUpdater.check(context, prefs.serverUrl)
    // When the site reports no update, any previously downloaded file is removed so a stale
    // package cannot be offered later.
    if (update == null) file.delete()
    return update
}
