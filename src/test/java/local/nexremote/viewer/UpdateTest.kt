package local.nexremote.viewer

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.random.Random
import local.nexremote.viewer.data.Prefs
import local.nexremote.viewer.net.AppUpdater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(Random(1).nextBytes(1_500_000)) }
    private var server: StubServer? = null

    private fun launch(version: Long): ActivityScenario<MainActivity> {
        val s = StubServer(SessionTest.ID, "secret", apk, version).also { server = it }
        Prefs(app).serverUrl = "ws://127.0.0.1:${s.start()}/ws"
        // The site answers once the screen is laid out: in this test environment the app's effects
        // resume off the main thread, and an answer within the first layout is lost to the list.
        s.siteOpen = false
        return ActivityScenario.launch(MainActivity::class.java).also { rule.waitForIdle(); s.siteOpen = true }
    }

    /** Starts the download from the card and cancels it; the card offers «Обновить» again. */
    private fun startAndCancel() {
        rule.waitForText("Доступна версия 1.2")
        rule.click("Обновить")
        rule.waitForText("Загрузка", substring = true)
        rule.click("Отмена")
        rule.waitForText("Обновить")
    }

    /** The installer starts just after the card shows the finished download. */
    private fun startedInstaller(): Intent {
        rule.waitFor("the installer") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @After fun tearDown() {
        server?.stop(); apk.delete(); AppUpdater.file(app).delete()
        // FileProvider keeps its roots per process, and Robolectric gives each test a data dir of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun newerVersionDownloadsVerifiesAndInstalls() {
        launch(2).use {
            rule.waitForText("Доступна версия 1.2")
            rule.click("Обновить")
            rule.waitForText("Загрузка", substring = true)
            rule.waitForText("Установить")
            val intent = startedInstaller()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse("content://local.nexremote.viewer.files/updates/update.apk"), intent.data)
            assertEquals(apk.readBytes().toList(), AppUpdater.file(app).readBytes().toList())
        }
    }

    @Test
    fun corruptDownloadShowsTheErrorAndRetry() {
        launch(2).use {
            rule.waitForText("Доступна версия 1.2")
            // The file changes after its sha256 was announced.
            apk.writeBytes(Random(2).nextBytes(1_500_000))
            rule.click("Обновить")
            rule.waitForText("Файл обновления повреждён")
            rule.waitForText("Повторить")
            assertFalse(AppUpdater.file(app).exists())
            rule.clickButton("Позже")
            rule.waitFor("the card to hide") { !rule.shows("Повторить") }
        }
    }

    @Test
    fun cancelStopsTheDownload() {
        launch(2).use {
            startAndCancel()
            // The cancelled download's read returns within the next chunk; the card stays as it is.
            repeat(30) {
                rule.waitFor("a frame") { true }
                assertFalse(rule.shows("Загрузка", substring = true))
                Thread.sleep(50)
            }
            assertTrue(rule.shows("Доступна версия 1.2") && rule.shows("Обновить"))
            assertEquals(emptyList<String>(), AppUpdater.file(app).parentFile!!.list()!!.toList())
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun retryRightAfterCancelDownloadsAndInstalls() {
        launch(2).use {
            startAndCancel()
            // The cancelled download still waits in its read while the retry writes its file.
            rule.click("Обновить")
            rule.waitForText("Версия 1.2 загружена")
            assertTrue(rule.shows("Осталось установить", substring = true))
            assertEquals(apk.readBytes().toList(), AppUpdater.file(app).readBytes().toList())
            assertEquals(Intent.ACTION_VIEW, startedInstaller().action)
        }
    }

    @Test
    fun equalVersionShowsNoCardAndDropsAnOldDownload() {
        val old = AppUpdater.file(app).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        launch(1).use {
            rule.waitFor("the old download to go") { !old.exists() }
            assertFalse(rule.shows("Доступна версия", substring = true))
        }
    }
}
