package local.nexremote.viewer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import local.nexremote.viewer.data.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = Prefs(context)
    private val server = StubServer(SessionTest.ID, "secret")
    private val clipboard = context.getSystemService(ClipboardManager::class.java)!!

    @Before fun setUp() {
        prefs.serverUrl = "ws://127.0.0.1:${server.start()}/ws"
        prefs.helpShown = true
    }

    @After fun tearDown() = server.stop()

    private fun session(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.connectAs(SessionTest.ID, "secret")
            rule.waitConnected()
            block(it)
        }


    private fun menu(item: String) {
        rule.clickButton("Качество и подсказки")
        rule.click(item)
    }

    private fun phoneClip() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun qualityChoiceIsSavedAndSent() = session {
        menu("Высокое качество")
        rule.waitGot(server, "quality hint") { it.optString("t") == "quality" && it.optString("hint") == "high" }
        assertEquals("high", prefs.quality)
    }

    @Test
    fun soundOffIsSentAndStaysOffInTheNextSession() {
        session {
            menu("Звук с компьютера")
            rule.waitGot(server, "audio off") { it.optString("t") == "audio" && !it.optBoolean("on") }
        }
        assertFalse(prefs.sound)
        server.received.clear()
        session { rule.waitGot(server, "audio off again") { it.optString("t") == "audio" && !it.optBoolean("on") } }
        assertFalse(server.received.any { it.optString("t") == "audio" && it.optBoolean("on") })
    }

    @Test
    fun clipboardSyncsBothWaysOnlyWhileOn() = session {
        clipboard.setPrimaryClip(ClipData.newPlainText("", "from phone"))
        rule.waitFor("clip on the computer") { server.clipText == "from phone" }
        server.sendClip("from pc")
        rule.waitFor("clip on the phone") { phoneClip() == "from pc" }
        menu("Буфер обмена")
        rule.waitGot(server, "clipboard off") { it.optString("t") == "clipboard" && !it.optBoolean("on") }
        assertFalse(prefs.clipboard)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "private"))
        server.sendClip("pc again")
        Thread.sleep(1000)
        rule.waitForIdle()
        assertEquals("private", phoneClip())
        assertFalse(server.received.any { it.optString("t") == "clip" && it.optString("text") == "private" })
    }

    @Test
    fun helpOpensByItselfOnlyUntilClosedOnce() {
        prefs.helpShown = false
        session {
            rule.waitForText("Как управлять")
            rule.clickInDialog("Понятно")
        }
        session {
            assertFalse(rule.shows("Как управлять"))
            menu("Подсказка: тачпад или касание")
            rule.waitForText("Как управлять")
        }
    }
}
