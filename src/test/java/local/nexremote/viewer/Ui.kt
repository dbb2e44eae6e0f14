package local.nexremote.viewer

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.TimeUnit
import local.nexremote.viewer.ui.RemoteScreenView
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer

/** A server URL on this machine where nothing listens. */
fun unreachableServer() = "ws://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/ws"

/** Waits, idling the main looper between looks, until [cond] holds. */
fun ComposeTestRule.waitFor(what: String, timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        // Robolectric's clock stands still: let a frame's time pass so that pending layout runs.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        if (cond()) return
        check(System.currentTimeMillis() < end) {
            val roots = onAllNodes(isRoot())
            "timed out waiting for $what; the screen: " + roots.fetchSemanticsNodes().indices.joinToString("\n") { roots[it].printToString() }
        }
        Thread.sleep(50)
    }
}

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitFor("\"$text\"") { shows(text, substring) }

/** Taps the first node with [text], scrolling the screen's list to it when it is not composed yet. */
fun ComposeTestRule.click(text: String): SemanticsNodeInteraction {
    if (!shows(text)) onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    val node = onAllNodesWithText(text).onFirst()
    if (onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) node.performScrollTo()
    return node.performClick()
}

fun ComposeTestRule.clickButton(description: String): SemanticsNodeInteraction {
    if (onAllNodesWithContentDescription(description).fetchSemanticsNodes().isEmpty()) {
        onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasContentDescription(description))
    }
    return onAllNodesWithContentDescription(description).onFirst().performClick()
}

fun ComposeTestRule.clickInDialog(text: String): SemanticsNodeInteraction =
    onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

/** Types the ID and password on the home screen and taps "Подключиться". */
fun ComposeTestRule.connectAs(id: String, password: String) {
    val fields = onAllNodes(hasSetTextAction())
    fields[0].performTextInput(id)
    fields[1].performTextInput(password)
    click("Подключиться")
}

/** Waits until the server replacement has got a message that [pred] accepts. */
fun ComposeTestRule.waitGot(server: StubServer, what: String, pred: (JSONObject) -> Boolean) =
    waitFor(what) { server.received.any(pred) }

/** Connected: the pill shows "N мс · N fps". */
fun ComposeTestRule.waitConnected() = waitFor("the connected pill") { shows(" мс · ", substring = true) }

fun remoteView(scenario: ActivityScenario<MainActivity>): RemoteScreenView {
    var found: RemoteScreenView? = null
    fun walk(v: View) {
        if (v is RemoteScreenView) found = v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    scenario.onActivity { walk(it.window.decorView) }
    return found!!
}
