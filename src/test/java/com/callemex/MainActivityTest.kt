/*
 * Tests the splash MainActivity's routing under Robolectric by advancing the main looper and
 * reading which activities were started. On a first launch it must open onboarding after about
 * three seconds, and for a returning user the React home page after about one and a half. It must
 * open nothing once destroyed, and only finish itself when a React page is already open.
 */
package com.callemex

import app.bridge2.ActivityTracker
import com.callemex.nativemodules.ReactPageActivity
import java.util.concurrent.TimeUnit
import onboarding.PropertyId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = (RuntimeEnvironment.getApplication() as MainApplication).apply {
        // The launch refresh asks the config server at this closed loopback port, not the default one.
        getSharedPreferences("callemex_native_modules", 0).edit().putString("__env_base_url", "http://127.0.0.1:9").commit()
    }

    /**
     * Drains every intent started so far, so each call returns only the starts since the previous
     * call.
     */
    private fun started(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.shortClassName }.toList()

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @After
    fun finishAll() = ActivityTracker.finishActivities(Int.MAX_VALUE)

    @Test
    fun firstLaunchShowsOnboardingAfterThreeSeconds() {
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // After 2900 ms nothing has started, and after 3100 ms onboarding has, so the delay lies
        // between the two.
        idle(2900)
        assertEquals(emptyList<String>(), started())
        idle(200)
        assertEquals(listOf(".OnboardingActivity"), started())
        assertTrue(splash.isFinishing)
        // A further 5 seconds with no start shows that the delay fires only once.
        idle(5000)
        assertEquals(emptyList<String>(), started())
    }

    @Test
    fun returningUserGoesToTheReactHomePage() {
        // Sets the stored flag that isOnboardingCompleted reads, which switches the route to the
        // React page.
        PropertyId.setOnboardingCompleted(app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // After 1400 ms nothing has started, and after 1600 ms the React page has, with screen
        // Home.
        idle(1400)
        assertEquals(emptyList<String>(), started())
        idle(200)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(listOf(".nativemodules.ReactPageActivity", "Home"), listOf(intent.component!!.shortClassName, intent.getStringExtra("ReactScreen")))
    }

    @Test
    fun nothingOpensAfterTheSplashIsDestroyed() {
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        idle(5000)
        assertEquals(emptyList<String>(), started())
    }

    @Test
    fun withAReactPageOpenTheSplashOnlyRelays() {
        Robolectric.buildActivity(ReactPageActivity::class.java, ReactPageActivity.createIntent(app)).setup()
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(splash.isFinishing)
        idle(5000)
        assertEquals(emptyList<String>(), started())
    }
}
