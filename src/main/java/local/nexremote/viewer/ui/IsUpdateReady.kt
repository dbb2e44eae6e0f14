package local.nexremote.viewer.ui

import java.io.File

import local.nexremote.viewer.net.AppUpdater
import local.nexremote.viewer.net.SiteUpdate

/** Проверяет скачанное обновление. */
private suspend fun isUpdateReady(found: SiteUpdate, file: File): Boolean {
    // Readiness is decided entirely by AppUpdater.isReady for this file and found update; nothing
    // is checked here.
    return AppUpdater.isReady(found, file)
}
