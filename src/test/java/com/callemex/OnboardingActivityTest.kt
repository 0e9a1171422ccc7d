/*
 * Drives the onboarding screen under Robolectric and checks its page dots, auto-advancing pager,
 * action button, skip link and finish timer against the stored onboarding flag and the activities
 * it starts. JUnit builds a new instance for each test, so every test gets a freshly set-up
 * activity from the field initialisers. Time moves forward only when the main looper is idled. The
 * @After hook finishes every tracked activity so that later tests start with nothing open.
 */
package com.callemex

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.bridge2.ActivityTracker
import java.util.concurrent.TimeUnit
import onboarding.PropertyId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * timers are already posted.
     */
    private val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
    private val pager = activity.findViewById<ViewPager2>(R.id.pager)
    private val action = activity.findViewById<ImageView>(R.id.action)

    /**
     * Runs the main-looper tasks that fall due within the given span, which is how the
     * auto-advance and finish timers are made to fire.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Reads the shadow application's started-activity queue until it returns null, counting React
     * page starts; reading empties the queue, so a later call only counts starts made after this
     * one.
     */
    private fun reactPagesStarted() = generateSequence { shadowOf(app).nextStartedActivity }
        .count { it.component!!.shortClassName == ".nativemodules.ReactPageActivity" }

    /**
     * Int.MAX_VALUE asks the tracker to finish every activity it holds.
     */
    @After
    fun finishAll() = ActivityTracker.finishActivities(Int.MAX_VALUE)

    @Test
    fun threeDotsWithTheSelectedOneWide() {
        val dots = activity.findViewById<LinearLayout>(R.id.dots)
        val density = activity.resources.displayMetrics.density
        assertEquals(3, dots.childCount)
        // Widths are dp values scaled by density, with the selected first dot wider: at density
        // 2.0 the expected widths are 44, 16 and 16 pixels.
        assertEquals(listOf(22, 8, 8).map { (it * density).toInt() }, (0 until 3).map { dots.getChildAt(it).layoutParams.width })
    }

    @Test
    fun advancesEveryTwoSecondsButNotWhileDragging() {
        // Two seconds move the pager from page 0 to page 1, while a fake drag holds it there
        // through four more seconds.
        idle(2000)
        assertEquals(1, pager.currentItem)
        pager.beginFakeDrag()
        idle(4000)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun nextPagesOnAndDoneOnTheLastPageOpensTheReactPageOnce() {
        assertEquals("Next", action.contentDescription)
        // Two clicks move from page 0 to page 2, the last page, where the button becomes "Start"
        // with the done icon.
        action.performClick()
        action.performClick()
        assertEquals(2, pager.currentItem)
        assertEquals("Start", action.contentDescription)
        assertEquals(R.drawable.ic_onboarding_done, shadowOf(action.drawable).createdFromResId)
        // Reaching the last page does not set the flag; only the done click or skip ends
        // onboarding.
        assertFalse(PropertyId.isOnboardingCompleted(app))
        // Done and then skip both try to end onboarding, yet exactly one React page start is
        // expected.
        action.performClick()
        activity.findViewById<TextView>(R.id.skip).performClick()
        idle(5000)
        assertTrue(PropertyId.isOnboardingCompleted(app))
        assertTrue(activity.isFinishing)
        assertEquals(1, reactPagesStarted())
    }

    @Test
    fun skipAndTheTimerEndOnboardingToo() {
        activity.findViewById<TextView>(R.id.skip).performClick()
        assertTrue(PropertyId.isOnboardingCompleted(app))
        assertEquals(1, reactPagesStarted())
        // A second, untouched activity finishes by itself within 6.5 seconds; the earlier count
        // emptied the queue, so this count of 1 is the timer's own start.
        val timed = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        idle(6500)
        assertTrue(timed.isFinishing)
        assertEquals(1, reactPagesStarted())
    }
}
