/*
 * Defines React Native events that a screen container fires for a screen view. Each class gives
 * its name through getEventName, and the base Event carries the surface and view ids.
 */
package app.screens

import com.facebook.react.uimanager.events.Event

/** Screen lifecycle and transition events, each for one screen on one surface. */
class AppearEvent(surfaceId: Int, viewId: Int) : Event<AppearEvent>(surfaceId, viewId) {
    override fun getEventName() = "topAppear"
}

class DisappearEvent(surfaceId: Int, viewId: Int) : Event<DisappearEvent>(surfaceId, viewId) {
    override fun getEventName() = "topDisappear"
}

class DismissEvent(surfaceId: Int, viewId: Int) : Event<DismissEvent>(surfaceId, viewId) {
    override fun getEventName() = "topDismissed"
}

class ActivityCreatedEvent(surfaceId: Int, viewId: Int) : Event<ActivityCreatedEvent>(surfaceId, viewId) {
    override fun getEventName() = "topActivityCreated"
}

/**
 * Carries how far a transition has gone and in which direction it runs.
 */
class TransitionProgressEvent(
    surfaceId: Int,
    viewId: Int,
    val progress: Float,
    val closing: Boolean,
    val goingForward: Boolean,
    private val coalescingKey: Short,
) : Event<TransitionProgressEvent>(surfaceId, viewId) {
    override fun getEventName() = "topTransitionProgress"

    /**
     * React Native's dispatcher may merge queued events that share a view, name and coalescing key
     * and keep the latest. Rapid progress updates can therefore collapse into one.
     */
    override fun getCoalescingKey() = coalescingKey
}
