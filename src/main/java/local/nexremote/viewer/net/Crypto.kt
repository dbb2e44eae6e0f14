package local.nexremote.viewer.net

import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Password proof for the computer's challenge; the password itself never leaves the phone. */
object Crypto {
    /**
     * A key is derived from the password with PBKDF2-HMAC-SHA256 over [salt] and [iter] rounds; the
     * proof is HMAC-SHA256 under that key over "nonce:sid", in lowercase hex.
     */
    fun proof(password: String, salt: String, iter: Int, nonce: String, sid: String): String {
        val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(Charsets.UTF_8), iter, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return mac.doFinal("$nonce:$sid".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
