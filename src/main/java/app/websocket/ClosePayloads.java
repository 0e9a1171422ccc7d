package app.websocket;

import bytes.BufferUtils;
import bytes.MqttProperties;

import buffers.Buffer;

import intrinsics.Intrinsics;

/**
 * Builds a close frame from raw frame data; anything shorter than the two-byte status code gives
 * null.
 */
public abstract class ClosePayloads {
    public static final CloseFrame parse(Frame.FramePayload frame) {
        Intrinsics.checkNotNullParameter(frame, "<this>");
        if (frame.getData().length < 2) {
            return null;
        }
        Buffer buffer = new Buffer();
        BufferUtils.write$default(buffer, frame.getData(), 0, 0, 6, null);
        return new CloseFrame(buffer.readShort(), MqttProperties.readString$default(buffer, null, 0, 3, null));
    }
}
