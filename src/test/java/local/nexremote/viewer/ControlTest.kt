package local.nexremote.viewer

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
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
class ControlTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())
    private val server = StubServer(SessionTest.ID, "secret")

    @Before fun setUp() {
        prefs.serverUrl = "ws://127.0.0.1:${server.start()}/ws"
        prefs.helpShown = true
    }

    @After fun tearDown() = server.stop()


    private fun tap(scenario: ActivityScenario<MainActivity>) {
        val view = remoteView(scenario)
        scenario.onActivity {
            val t = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100f, 100f, 0))
        }
    }

    private fun type(scenario: ActivityScenario<MainActivity>, text: String) {
        val view = remoteView(scenario)
        scenario.onActivity { view.onCreateInputConnection(EditorInfo()).commitText(text, 1) }
    }

    @Test
    fun touchKeyboardAndSpecialKeysReachTheAgent() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.connectAs(SessionTest.ID, "secret")
            rule.waitConnected()
            // Touchpad mode: a tap clicks where the cursor is, with no move.
            tap(scenario)
            rule.waitGot(server, "md") { it.optString("t") == "md" && it.optInt("b") == 0 }
            rule.waitGot(server, "mu") { it.optString("t") == "mu" && it.optInt("b") == 0 }
            assertFalse(server.received.any { it.optString("t") == "mm" })
            type(scenario, "hello")
            rule.waitGot(server, "txt") { it.optString("t") == "txt" && it.optString("s") == "hello" }
            rule.clickButton("Спецклавиши")
            rule.click("Ctrl")
            type(scenario, "c")
            rule.waitGot(server, "combo [162, 67]") { it.optString("t") == "combo" && it.getJSONArray("vks").toString() == "[162,67]" }
            // A soft keyboard's own Ctrl chord keeps its Ctrl.
            val view = remoteView(scenario)
            scenario.onActivity { view.onCreateInputConnection(EditorInfo()).sendKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0, KeyEvent.META_CTRL_ON)) }
            rule.waitGot(server, "combo [162, 90]") { it.optString("t") == "combo" && it.getJSONArray("vks").toString() == "[162,90]" }
            rule.click("Ctrl+Alt+Del")
            rule.waitGot(server, "sas") { it.optString("t") == "sas" }
            rule.click("ПКМ")
            rule.waitGot(server, "right click") { it.optString("t") == "md" && it.optInt("b") == 2 }
        }
    }

    /** Two fingers down, moved down by [dy] in steps of 10 px, and lifted. */
    private fun twoFingers(scenario: ActivityScenario<MainActivity>, dy: Int) {
        val view = remoteView(scenario)
        val props = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val t = SystemClock.uptimeMillis()
        fun ev(action: Int, count: Int, y: Int) = MotionEvent.obtain(t, t, action, count, props,
            Array(2) { i -> MotionEvent.PointerCoords().apply { x = 100f + 100f * i; this.y = 200f + y } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        scenario.onActivity {
            view.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 1, 0))
            view.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or second, 2, 0))
            for (y in 10..dy step 10) view.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 2, y))
            view.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or second, 2, dy))
            view.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 1, dy))
        }
    }

    @Test
    fun twoFingerTapRightClicksAndTwoFingerDragScrolls() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.connectAs(SessionTest.ID, "secret")
            rule.waitConnected()
            twoFingers(scenario, 0)
            rule.waitGot(server, "right click") { it.optString("t") == "md" && it.optInt("b") == 2 }
            twoFingers(scenario, 40)
            rule.waitGot(server, "wheel") { it.optString("t") == "wh" && it.optInt("dy") > 0 }
            assertEquals(1, server.received.count { it.optString("t") == "md" })
        }
    }

    @Test
    fun modeButtonSwitchesToDirectTouchAndIsKept() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.connectAs(SessionTest.ID, "secret")
            rule.waitConnected()
            rule.clickButton("Тачпад")
            rule.waitFor("the direct mode button") { rule.shows("Касание") }
            check(!prefs.touchpadMode)
            // Direct touch: the tap moves the cursor to the touched point first.
            tap(scenario)
            rule.waitGot(server, "mm") { it.optString("t") == "mm" }
        }
    }

    @Test
    fun monitorMenuSwitchesDisplay() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.connectAs(SessionTest.ID, "secret")
            rule.waitConnected()
            rule.clickButton("Монитор")
            rule.click("Экран 2 · 1280×1024")
            rule.waitFor("display 1") { server.display == 1 }
        }
    }
}
