package local.nexremote.viewer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import local.nexremote.viewer.data.Computer
import local.nexremote.viewer.data.Prefs
import local.nexremote.viewer.rtc.RtcEngine
import local.nexremote.viewer.ui.HomeScreen
import local.nexremote.viewer.ui.RcTheme
import local.nexremote.viewer.ui.SessionScreen

/** The start: the home screen, and the session screen for the computer picked there. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val prefs = Prefs(this)
        RtcEngine.init(this)
        setContent {
            RcTheme {
                var computer by remember { mutableStateOf<Computer?>(null) }
                var error by remember { mutableStateOf<String?>(null) }
                val c = computer
                if (c == null) {
                    HomeScreen(prefs, error) { error = null; computer = it }
                } else {
                    // An empty reason is a chosen exit: home shows no message.
                    SessionScreen(prefs, c) { reason -> error = reason.ifEmpty { null }; computer = null }
                }
            }
        }
    }
}
