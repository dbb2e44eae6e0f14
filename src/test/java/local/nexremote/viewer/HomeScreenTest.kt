package local.nexremote.viewer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import local.nexremote.viewer.data.Computer
import local.nexremote.viewer.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())

    private fun launch(): ActivityScenario<MainActivity> {
        prefs.serverUrl = unreachableServer()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun badIdAndEmptyPasswordAreRefused() {
        launch().use {
            rule.connectAs("12345678", "")
            rule.waitForText("ID состоит из 9 цифр")
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("9")
            rule.click("Подключиться")
            rule.waitForText("Введите пароль")
            assertTrue(prefs.computers().isEmpty())
        }
    }

    @Test
    fun goodIdIsSavedKeepsItsNameAndOpensTheSession() {
        prefs.save(Computer("123456789", "Office", "old"))
        launch().use {
            rule.connectAs("123456789", "secret")
            rule.waitFor("the session screen") { rule.shows("Спецклавиши") }
            assertEquals(listOf(Computer("123456789", "Office", "secret")), prefs.computers())
        }
    }

    @Test
    fun savedRowConnects() {
        prefs.save(Computer("123456789", "Office", "secret"))
        launch().use {
            rule.click("Office")
            rule.waitFor("the session screen") { rule.shows("Спецклавиши") }
        }
    }

    @Test
    fun savedComputerWithoutPasswordAsksForIt() {
        prefs.save(Computer("123456789", "", ""))
        launch().use {
            rule.click("123 456 789")
            rule.waitForText("Введите пароль для 123 456 789")
            assertFalse(rule.shows("Спецклавиши"))
        }
    }

    @Test
    fun deleteRemovesTheComputerForGood() {
        prefs.save(Computer("123456789", "Office", "secret"))
        prefs.save(Computer("987654321", "Home", "pw"))
        launch().use { scenario ->
            rule.clickButton("Удалить")
            rule.waitFor("the row to go") { !rule.shows("Office") }
            scenario.recreate()
            rule.waitForText("Home")
            assertFalse(rule.shows("Office"))
            assertEquals(listOf("987654321"), prefs.computers().map { it.id })
        }
    }
}
