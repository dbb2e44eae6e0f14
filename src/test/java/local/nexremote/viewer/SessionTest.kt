package local.nexremote.viewer

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import local.nexremote.viewer.data.Computer
import local.nexremote.viewer.data.Prefs
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())
    private var server = StubServer(ID, "secret")

    @Before fun setUp() {
        prefs.serverUrl = "ws://127.0.0.1:${server.start()}/ws"
        prefs.helpShown = true
    }

    @After fun tearDown() = server.stop()

    private fun sig(type: String) = server.received.any { it.optString("t") == "sig" && it.getJSONObject("data").optString("type") == type }

    @Test
    fun rightPasswordConnects() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.connectAs(ID, "secret")
            rule.waitConnected()
        }
    }

    @Test
    fun wrongPasswordEndsInTheDialogThenHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.connectAs(ID, "wrong")
            rule.waitForText("Не удалось подключиться")
            rule.clickInDialog("Понятно")
            rule.waitForText("Подключиться")
            rule.waitForText("Неверный пароль")
        }
    }

    @Test
    fun unknownOrOfflineComputerIsReportedAndJoinedWhenItComesOnline() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.connectAs("999999999", "secret")
            rule.waitForText("Компьютер не в сети")
        }
        server.setOnline(false)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.connectAs(ID, "secret")
            rule.waitForText("Компьютер не в сети")
            server.setOnline(true)
            rule.waitConnected()
        }
    }

    @Test
    fun exitAsksThenGoesHomeAndSaysBye() {
        prefs.save(Computer(ID, "", "secret"))
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.click(formatted)
            rule.waitConnected()
            rule.clickButton("Отключиться")
            rule.waitForText("Отключиться от рабочего стола?")
            rule.clickInDialog("Отключиться")
            rule.waitForText("Подключиться")
            rule.waitFor("bye") { sig("bye") }
            // The computer's real name is saved for the saved computer.
            check(prefs.computers().single().name == server.name)
        }
    }

    @Test
    fun lostTransportIsReportedAndRecovered() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.connectAs(ID, "secret")
            rule.waitConnected()
            server.dropChannels()
            rule.waitForText("Связь прервалась")
            rule.waitConnected()
        }
    }

    @Test
    fun stoppedAndRestartedServerIsRejoined() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.connectAs(ID, "secret")
            rule.waitConnected()
            val port = prefs.serverUrl.substringAfterLast(':').substringBefore('/').toInt()
            server.stop()
            rule.waitFor("the session to notice") { !rule.shows(" мс · ", substring = true) }
            server = StubServer(ID, "secret").apply { start(port) }
            rule.waitConnected()
        }
    }

    @Test
    fun repeatedWrongPasswordsLockTheComputer() {
        ActivityScenario.launch(MainActivity::class.java).use {
            repeat(StubServer.MAX_FAILURES - 1) {
                rule.connectAs(ID, "x")
                rule.waitForText("Не удалось подключиться")
                rule.clickInDialog("Понятно")
                rule.waitForText("Подключиться")
            }
            rule.connectAs(ID, "x")
            rule.waitForText("Слишком много попыток")
        }
    }

    @Test
    fun lostNetworkIsReportedAndANewOneRecovers() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.connectAs(ID, "secret")
            rule.waitConnected()
            val cm = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java))
            val wifi = ShadowNetwork.newInstance(1)
            cm.networkCallbacks.forEach { it.onAvailable(wifi) }
            cm.networkCallbacks.forEach { it.onLost(wifi) }
            rule.waitForText("Нет сети на телефоне")
            cm.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(2)) }
            rule.waitConnected()
        }
    }

    companion object {
        const val ID = "123456789"
        const val formatted = "123 456 789"
    }
}
