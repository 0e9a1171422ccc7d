package app.websocket

/** A WebSocket close frame: its status code and reason text. */
data class CloseFrame(val code: Short, val message: String)
