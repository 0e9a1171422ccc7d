/*
 * Decodes a WebSocket close payload into a CloseFrame: the first two bytes become a big-endian
 * short close code, and the remaining bytes become a UTF-8 reason.
 */
package app.websocket;

import io.ktor.utils.io.core.BytePacketBuilderKt;
import io.ktor.utils.io.core.StringsKt;

import kotlinx.io.Buffer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public abstract class ClosePayloads {
    public static final CloseFrame parse(Frame.FramePayload frame) {
        Intrinsics.checkNotNullParameter(frame, "<this>");
        // A payload under two bytes has no code, so null is returned; exactly two bytes gives an
        // empty reason.
        if (frame.getData().length < 2) {
            return null;
        }
        Buffer buffer = new Buffer();
        BytePacketBuilderKt.writeFully(buffer, frame.getData(), 0, frame.getData().length);
        return new CloseFrame(buffer.readShort(), StringsKt.readText(buffer, Charsets.UTF_8, Integer.MAX_VALUE));
    }
}
