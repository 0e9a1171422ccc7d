/*
 * Pins the helpers in DigestKt and BufferKt to fixed outputs. The tests cover SHA-1 against known
 * vectors, base64 padding and line wrapping, hex round trips, the shape of random letters, string
 * well-formedness and copying from a ByteBuffer. Each test is pure and needs no Android runtime.
 */
package digest

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DigestTest {
    @Test
    fun sha1MatchesKnownVectors() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestKt.bytesToHex(DigestKt.sha1("abc".toByteArray())))
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", DigestKt.bytesToHex(DigestKt.sha1(ByteArray(0))))
        // 56 bytes: the padding spills into a second block.
        val twoBlocks = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".toByteArray()
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1", DigestKt.bytesToHex(DigestKt.sha1(twoBlocks)))
    }

    @Test
    fun base64PadsAndWrapsAt76Characters() {
        // Three bytes become four characters; two bytes and one byte are padded with one and two
        // '=' signs.
        assertEquals("TWFu", DigestKt.base64Encode("Man".toByteArray()))
        assertEquals("TWE=", DigestKt.base64Encode("Ma".toByteArray()))
        assertEquals("TQ==", DigestKt.base64Encode("M".toByteArray()))
        // 60 zero bytes encode to 80 'A's, broken by CRLF after 76, which leaves 4 on the second
        // line.
        val wrapped = DigestKt.base64Encode(ByteArray(60))
        assertEquals("A".repeat(76) + "\r\n" + "AAAA", wrapped)
    }

    @Test
    fun hexConversionsKeepHighBitsAndLeadingZeros() {
        val bytes = DigestKt.hexToBytes("00ff7f80")
        assertArrayEquals(byteArrayOf(0, -1, 127, -128), bytes)
        assertEquals("00ff7f80", DigestKt.bytesToHex(bytes))
        // Each int becomes eight hex digits with the high byte first, so -1 is ffffffff.
        assertEquals("00000001ffffffff", DigestKt.intsToHex(intArrayOf(1, -1)))
    }

    @Test
    fun randomLettersAreThirtyLowercaseLetters() {
        val letters = DigestKt.randomLetters()
        assertEquals(30, letters.length)
        // Only length and alphabet are checked, not randomness.
        assertTrue(letters.all { it in 'a'..'z' })
    }

    @Test
    fun wellFormedRejectsNulReplacementAndLoneSurrogates() {
        // A surrogate pair passes; NUL, U+FFFD, a high surrogate before a non-surrogate, a lone
        // low surrogate and a trailing high surrogate all fail.
        assertTrue(DigestKt.isWellFormed("a\uD83D\uDE00b"))
        assertFalse(DigestKt.isWellFormed("a\u0000"))
        assertFalse(DigestKt.isWellFormed("\uFFFD"))
        assertFalse(DigestKt.isWellFormed("\uD83Dx"))
        assertFalse(DigestKt.isWellFormed("\uDE00"))
        assertFalse(DigestKt.isWellFormed("\uD83D"))
    }

    @Test
    fun remainingBytesCopiesPositionToLimitAndClears() {
        val buffer = ByteBuffer.wrap(byteArrayOf(1, 2, 3, 4))
        buffer.position(1)
        buffer.limit(3)
        // Only bytes from position 1 up to limit 3 are copied; afterwards the buffer is cleared to
        // position 0 and limit 4, its capacity.
        assertArrayEquals(byteArrayOf(2, 3), BufferKt.remainingBytes(buffer))
        assertEquals(0, buffer.position())
        assertEquals(4, buffer.limit())
    }
}
