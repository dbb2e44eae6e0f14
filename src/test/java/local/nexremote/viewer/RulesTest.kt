package local.nexremote.viewer

import android.view.KeyEvent
import java.io.File
import local.nexremote.viewer.net.AppUpdater
import local.nexremote.viewer.net.Crypto
import local.nexremote.viewer.net.SiteUpdate
import local.nexremote.viewer.ui.Vk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun proofIsPbkdf2ThenHmacOverNonceAndSid() {
        // Worked out apart from the app: PBKDF2-HMAC-SHA256(secret, salt1234, 1000, 32 bytes), then
        // HMAC-SHA256 under that key over "nonce42:sid99".
        assertEquals("9c4b35a11b467dba70b5fb8c66fc796c55825320ccfeb0644c2883e079d5a56c",
            Crypto.proof("secret", "salt1234", 1000, "nonce42", "sid99"))
    }

    @Test
    fun keysMapToHostCodesWhateverTheLayout() {
        assertEquals(65, Vk.fromChar('ф'))
        assertEquals(65, Vk.fromChar('A'))
        assertEquals(190, Vk.fromChar('ю'))
        assertNull(Vk.fromChar('!'))
        assertEquals(112, Vk.fromAndroid(KeyEvent.KEYCODE_F1))
        assertEquals(163, Vk.fromAndroid(KeyEvent.KEYCODE_CTRL_RIGHT))
    }

    @Test
    fun downloadIsReadyOnlyWithItsSizeAndHash() {
        val f = File.createTempFile("update", ".apk").apply { writeText("abc") }
        val sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        assertTrue(AppUpdater.isReady(SiteUpdate(2, "1.2", 3, sha.uppercase(), "/u"), f))
        assertFalse(AppUpdater.isReady(SiteUpdate(2, "1.2", 4, sha, "/u"), f))
        assertFalse(AppUpdater.isReady(SiteUpdate(2, "1.2", 3, sha.replace('b', 'c'), "/u"), f))
        f.delete()
        assertFalse(AppUpdater.isReady(SiteUpdate(2, "1.2", 3, sha, "/u"), f))
    }
}
