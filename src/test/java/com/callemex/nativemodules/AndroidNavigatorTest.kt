/*
 * Checks how AndroidNavigator opens React and web pages depending on which tracked activities are
 * alive. A React page already on top is retargeted in place and told through a JS event. One lower
 * in the stack is brought forward, and a stacked request starts a new page with no flags. With
 * nothing tracked, the intents carry FLAG_ACTIVITY_NEW_TASK. openNative only logs, and
 * dispatchCode finishes pages from the top. Starts are read from the shadow application after
 * idling the main looper.
 */
package com.callemex.nativemodules

import android.content.Intent
import app.bridge2.ActivityTracker
import com.callemex.MainApplication
import com.facebook.react.bridge.WritableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AndroidNavigatorTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * Built on the application; the pages it acts on are the ones each test sets up beforehand.
     */
    private val navigator = AndroidNavigator(app)

    private fun reactPage() = Robolectric.buildActivity(ReactPageActivity::class.java, ReactPageActivity.createIntent(app)).setup().get()

    /**
     * The empty URL does not matter here; the web page only has to sit above the React page.
     */
    private fun webPage() = Robolectric.buildActivity(WebPageActivity::class.java, Intent().putExtra("WebUrl", "")).setup().get()

    /**
     * Idles first so that starts posted to the main looper reach the queue; null means nothing new
     * was started.
     */
    private fun nextStarted(): Intent? {
        ShadowLooper.idleMainLooper()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Passes only if every bit of flag is set, so a combined mask needs all of its parts.
     */
    private fun has(intent: Intent, flag: Int) = intent.flags and flag == flag

    @After
    fun finishAll() = ActivityTracker.finishActivities(Int.MAX_VALUE)

    @Test
    fun reactPageOnTopIsUpdatedInPlace() {
        val page = reactPage()
        navigator.openReactPage("Cart", "{}", false)
        // No start is expected: the existing top page has its intent's ReactScreen replaced
        // instead.
        assertNull(nextStarted())
        assertEquals("Cart", page.intent.getStringExtra("ReactScreen"))
        // Exactly one event must reach JS, and the screen entry of its map names the target.
        val (name, data) = app.reactHost.currentReactContext!!.emittedEvents.single()
        assertEquals("NativeModule.openReactPage" to "Cart", name to (data as WritableMap).toHashMap()["screen"])
    }

    @Test
    fun reactPageElsewhereIsBroughtForwardAndStackedAlwaysStartsANewOne() {
        reactPage()
        webPage()
        navigator.openReactPage("Cart", "{}", false)
        val forward = nextStarted()!!
        // With a web page on top, the React page below is reordered to the front as single-top,
        // without a new task.
        assertTrue(has(forward, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        assertFalse(has(forward, Intent.FLAG_ACTIVITY_NEW_TASK))
        navigator.openReactPage("Detail", "{}", true)
        val stacked = nextStarted()!!
        // A stacked request starts a new page whose flags are 0, neither reorder nor new task.
        assertEquals(listOf("Detail", true, 0), listOf(stacked.getStringExtra("ReactScreen"), stacked.getBooleanExtra("ReactStacked", false), stacked.flags))
    }

    @Test
    fun withNothingTrackedStartsCarryNewTask() {
        navigator.openReactPage("Home", "{\"a\":1}", false)
        val rn = nextStarted()!!
        assertTrue(has(rn, Intent.FLAG_ACTIVITY_NEW_TASK))
        // ReactStacked is read with a default of true, so false proves the extra was written.
        assertEquals(listOf("Home", "{\"a\":1}", false), listOf(rn.getStringExtra("ReactScreen"), rn.getStringExtra("ReactExtras"), rn.getBooleanExtra("ReactStacked", true)))
        navigator.openWebPage("https://x.test", "T", "{}")
        val web = nextStarted()!!
        assertTrue(has(web, Intent.FLAG_ACTIVITY_NEW_TASK))
        assertEquals(listOf("https://x.test", "T", "{}"), listOf(web.getStringExtra("WebUrl"), web.getStringExtra("WebTitle"), web.getStringExtra("WebExtras")))
    }

    @Test
    fun openNativeOnlyLogsAndDispatchCodeFinishesTheTop() {
        navigator.openNative("scan", "{}")
        assertNull(nextStarted())
        // No activity starts; the call leaves exactly one log entry under the tag, naming the
        // pageFlag.
        assertTrue(ShadowLog.getLogsForTag("AndroidNavigator").single().msg.contains("pageFlag=scan"))
        val pages = listOf(reactPage(), webPage(), webPage())
        // dispatchCode(2) finishes the two newest pages, both web pages, and leaves the React page
        // at the bottom.
        navigator.dispatchCode(2)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(false, true, true), pages.map { it.isFinishing })
    }
}
