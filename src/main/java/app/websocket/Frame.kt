package app.websocket

/** WebSocket frames; only a frame's payload is needed here. */
class Frame {
    class FramePayload(val data: ByteArray)
}
