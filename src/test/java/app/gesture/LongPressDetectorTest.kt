/*
 * Drives LongPressDetector with synthetic MotionEvents. press sends a down at (10, 10), an
 * optional move, and an up after heldMs, and fired counts each time the listener runs.
 */
package app.gesture

import android.view.MotionEvent
import android.view.ViewConfiguration
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LongPressDetectorTest {
    private val detector = LongPressDetector.create(RuntimeEnvironment.getApplication())
    private var fired = 0

    private fun press(dx: Float, dy: Float, heldMs: Long, move: Boolean = false) {
        detector.setListener { fired++; true }
        detector.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        if (move) detector.onTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_MOVE, 10f + dx, 10f + dy, 0))
        // Without a move, the up lands dy away from the down. With a move, the up returns to the
        // start, so only the move can leave the slop.
        detector.onTouchEvent(MotionEvent.obtain(0, 100 + heldMs, MotionEvent.ACTION_UP, 10f, 10f + if (move) 0f else dy, 0))
    }

    private val held = ViewConfiguration.getLongPressTimeout().toLong()

    @Test
    fun firesOnReleaseWithinSlopAfterTimeout() {
        val slop = detector.touchSlop
        press(0f, slop, held)
        assertEquals(1, fired)
        assertFalse(detector.isPressed)
    }

    @Test
    fun leavingSlopOrReleasingEarlyCancels() {
        // Each of these three presses must be ignored: an up one pixel past the slop, a move past
        // the slop that returns before release, and a release 1 ms before the timeout.
        press(0f, detector.touchSlop + 1, held)
        press(detector.touchSlop + 1, 0f, held, move = true)
        press(0f, 0f, held - 1)
        assertEquals(0, fired)
    }
}
