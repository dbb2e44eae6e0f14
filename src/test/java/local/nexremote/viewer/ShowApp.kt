package local.nexremote.viewer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import local.nexremote.viewer.data.Prefs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app under Robolectric against a running server (the README's command).
 * -Dserver=ws://… sets Prefs.serverUrl; with -Did and -Dpassword it connects to that computer.
 * It prints what the screen shows and saves a picture of it to -Dpng (target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun show() {
        Prefs(ApplicationProvider.getApplicationContext()).serverUrl = System.getProperty("server", "ws://127.0.0.1:8765/ws")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            System.getProperty("id")?.let { id ->
                rule.connectAs(id, System.getProperty("password", ""))
                rule.waitFor("the session", 15_000) { rule.shows(" мс · ", substring = true) || rule.shows("Не удалось подключиться") }
            }
            // Lets the update check and the session settle.
            val settle = System.currentTimeMillis() + 3000
            while (System.currentTimeMillis() < settle) { rule.waitForIdle(); Thread.sleep(100) }
            val roots = rule.onAllNodes(isRoot())
            for (i in roots.fetchSemanticsNodes().indices) println(roots[i].printToString(maxDepth = Int.MAX_VALUE))
            scenario.onActivity { a ->
                val v = a.window.decorView
                val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bitmap))
                val png = File(System.getProperty("png", "target/screen.png"))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved ${png.absolutePath}")
            }
        }
    }
}
