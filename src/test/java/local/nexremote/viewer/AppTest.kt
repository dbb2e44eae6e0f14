package local.nexremote.viewer

import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import local.nexremote.viewer.data.Prefs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun startShowsHomeScreen() {
        Prefs(ApplicationProvider.getApplicationContext()).serverUrl = unreachableServer()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Подключиться").assertHasClickAction()
        }
    }
}
