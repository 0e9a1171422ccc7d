/*
 * Checks that ScreenEventEmitter hands each screen event to the screen's reactEventDispatcher,
 * tagged with the screen's id, and sends nothing when no dispatcher is set.
 */
package app.screens

import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.swmansion.rnscreens.Screen
import kotlin.Unit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreenEventEmitterTest {
    private val screen = Screen(RuntimeEnvironment.getApplication()).apply { id = 42 }
    private val emitter = ScreenEventEmitter(screen)

    @Test
    fun sendsEachEventThroughTheScreensDispatcher() {
        val sent = mutableListOf<Event<*>>()
        screen.reactEventDispatcher = object : EventDispatcher {
            override fun dispatchEvent(event: Event<*>) { sent += event }
        }
        // With a dispatcher each notify returns Unit, while without one it returns null, as the
        // second test asserts.
        assertEquals(Unit, emitter.notifyAppear())
        emitter.notifyDisappear()
        emitter.notifyDismiss()
        emitter.notifyActivityCreated()
        // Progress 1.2 must come out as 1, so values are clamped. The coalescing key must be 1 for
        // this first progress event and 2 for the next.
        emitter.notifyTransitionProgress(1.2f, true, false)
        emitter.notifyTransitionProgress(0.5f, false, true)
        assertEquals(listOf("topAppear", "topDisappear", "topDismissed", "topActivityCreated", "topTransitionProgress", "topTransitionProgress"), sent.map { it.getEventName() })
        assertEquals(listOf(42), sent.map { it.viewTag }.distinct())
        // Destructures in sending order: the first progress event, then the second.
        val (end, middle) = sent.filterIsInstance<TransitionProgressEvent>()
        assertEquals(listOf(1f, true, false, 1.toShort()), listOf(end.progress, end.closing, end.goingForward, end.getCoalescingKey()))
        assertEquals(listOf(0.5f, 2.toShort()), listOf(middle.progress, middle.getCoalescingKey()))
    }

    @Test
    fun withoutADispatcherNothingIsSent() {
        assertNull(emitter.notifyAppear())
        assertNull(emitter.notifyDismiss())
        emitter.notifyTransitionProgress(0.5f, false, false)
    }
}
