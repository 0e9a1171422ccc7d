/*
 * A WebSocket close payload is a big-endian status code in its first two bytes, followed by a
 * UTF-8 reason. 0x03E8 is 1000 and 0x03E9 is 1001.
 */
package app.websocket

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ClosePayloadsTest {
    @Test
    fun parsesStatusCodeAndReason() {
        val data = byteArrayOf(0x03, 0xE8.toByte()) + "bye ✓".toByteArray()
        assertEquals(CloseFrame(1000, "bye ✓"), ClosePayloads.parse(Frame.FramePayload(data)))
        assertEquals(CloseFrame(1001, ""), ClosePayloads.parse(Frame.FramePayload(byteArrayOf(0x03, 0xE9.toByte()))))
    }

    @Test
    fun shorterThanTwoBytesIsNull() {
        // One byte cannot hold a status code.
        assertNull(ClosePayloads.parse(Frame.FramePayload(byteArrayOf(3))))
    }
}
