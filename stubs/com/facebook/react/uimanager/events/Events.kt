// Stand-in for React Native's UI events and their dispatcher.
package com.facebook.react.uimanager.events

abstract class Event<T : Event<T>>(val surfaceId: Int, val viewTag: Int) {
    abstract fun getEventName(): String

    open fun getCoalescingKey(): Short = 0
}

interface EventDispatcher {
    fun dispatchEvent(event: Event<*>)
}
