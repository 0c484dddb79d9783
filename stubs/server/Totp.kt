// Stand-in for the app's own HTTP API server and update server, for tests and local runs; not the
// real server. This file is its TOTP helper (RFC 6238: HMAC-SHA1, 30 s step, 6 digits, base32
// secret), used by the 2FA endpoints and by tests to compute valid codes.
package stubs.server

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Totp {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    private const val STEP_MS = 30_000L
    private val random = SecureRandom()

    /** A fresh 160-bit secret, base32 without padding (32 characters). */
    fun newSecret(): String {
        val bytes = ByteArray(20).also(random::nextBytes)
        return base32Encode(bytes)
    }

    /** The 6-digit code for [secret] at [timeMs]. */
    fun code(secret: String, timeMs: Long = System.currentTimeMillis()): String =
        codeAtCounter(base32Decode(secret), Math.floorDiv(timeMs, STEP_MS))

    /** True when [code] matches the current step or one step either side. */
    fun verify(secret: String, code: String, timeMs: Long = System.currentTimeMillis()): Boolean {
        val c = code.trim()
        if (c.length != 6 || !c.all { it in '0'..'9' }) return false
        val key = base32Decode(secret)
        val counter = Math.floorDiv(timeMs, STEP_MS)
        return (-1..1).any { codeAtCounter(key, counter + it) == c }
    }

    private fun codeAtCounter(key: ByteArray, counter: Long): String {
        val msg = ByteArray(8) { i -> (counter ushr (8 * (7 - i))).toByte() }
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val h = mac.doFinal(msg)
        val off = h[h.size - 1].toInt() and 0x0f
        val bin = ((h[off].toInt() and 0x7f) shl 24) or
            ((h[off + 1].toInt() and 0xff) shl 16) or
            ((h[off + 2].toInt() and 0xff) shl 8) or
            (h[off + 3].toInt() and 0xff)
        return (bin % 1_000_000).toString().padStart(6, '0')
    }

    fun base32Encode(data: ByteArray): String {
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in data) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                sb.append(ALPHABET[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        if (bits > 0) sb.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        return sb.toString()
    }

    fun base32Decode(text: String): ByteArray {
        val clean = text.uppercase().filter { it != '=' && !it.isWhitespace() }
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (ch in clean) {
            val v = ALPHABET.indexOf(ch)
            require(v >= 0) { "not base32: $ch" }
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                out.write((buffer shr (bits - 8)) and 0xff)
                bits -= 8
            }
        }
        return out.toByteArray()
    }
}
