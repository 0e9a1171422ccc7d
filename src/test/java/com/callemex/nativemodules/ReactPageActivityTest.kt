/*
 * Tests ReactPageActivity against the application's shared React host. It checks the launch
 * options each page gives its surface, and that a stacked page closes without ending the host
 * while the primary page does. It also checks that new intents and openReactPage become JS events,
 * and that events sent before the host has a context are dropped with a log. page returns the
 * controller, so tests drive lifecycle steps such as pause, stop and destroy themselves.
 */
package com.callemex.nativemodules

import android.content.Intent
import app.bridge2.ActivityTracker
import app.bridge2.AndroidEventSink
import com.callemex.MainApplication
import com.facebook.react.bridge.WritableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ReactPageActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * A getter, so each read sees the host as it is now rather than at construction.
     */
    private val host get() = app.reactHost

    /**
     * ReactScreen is put only when given, so the default page carries none; props and the stacked
     * flag are always put.
     */
    private fun page(screen: String? = null, props: String = "{}", stacked: Boolean = false) =
        Robolectric.buildActivity(ReactPageActivity::class.java, ReactPageActivity.createIntent(app).apply {
            if (screen != null) putExtra("ReactScreen", screen)
            putExtra("ReactExtras", props)
            putExtra("ReactStacked", stacked)
        }).setup()

    private fun eventsToJs() = host.currentReactContext!!.emittedEvents.map { (name, data) -> name to (data as WritableMap).toHashMap() }

    @After
    fun finishAll() = ActivityTracker.finishActivities(Int.MAX_VALUE)

    @Test
    fun launchOptionsReachTheHost() {
        page()
        page("Detail", "{\"id\":1}", stacked = true)
        // The unnamed page opens "Home" and is primary; the stacked page is not, so
        // reactPagePrimary follows the opposite of the stacked extra in both cases.
        val (home, detail) = host.surfaces
        assertEquals("callemex", home.moduleName)
        assertEquals(listOf("Home", "{}", true), listOf(home.launchOptions!!.getString("initialPage"), home.launchOptions!!.getString("initialProps"), home.launchOptions!!.getBoolean("reactPagePrimary")))
        assertEquals(listOf("Detail", "{\"id\":1}", false), listOf(detail.launchOptions!!.getString("initialPage"), detail.launchOptions!!.getString("initialProps"), detail.launchOptions!!.getBoolean("reactPagePrimary")))
        // The active instance stays the primary page even after the stacked page is set up.
        assertSame(home.activity, ReactPageActivity.getActiveInstance())
    }

    @Test
    fun stackedPageClosesAloneAndKeepsThePrimaryHost() {
        val primary = page()
        val stacked = page("Detail", stacked = true)
        val context = host.currentReactContext
        // Back on the stacked page finishes it alone.
        stacked.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(stacked.get().isFinishing)
        assertFalse(primary.get().isFinishing)
        // Destroying the stacked page keeps the same live context and drops only its surface;
        // destroying the primary page afterwards clears the context.
        stacked.pause().stop().destroy()
        assertSame(context, host.currentReactContext)
        assertTrue(context!!.hasActiveReactInstance())
        assertEquals(listOf(primary.get()), host.surfaces.map { it.activity })
        primary.pause().stop().destroy()
        assertNull(host.currentReactContext)
    }

    @Test
    fun stackedPageWithoutPrimaryDestroysFully() {
        // With no primary page, destroying a stacked page clears the context.
        page("Detail", stacked = true).pause().stop().destroy()
        assertNull(host.currentReactContext)
    }

    @Test
    fun newIntentAndOpenReactPageTellJs() {
        val controller = page()
        // An intent with a screen emits an event with screen and params; the one without a screen
        // emits nothing, since only two events are expected.
        controller.newIntent(Intent().putExtra("ReactScreen", "Cart").putExtra("ReactExtras", "{\"n\":2}"))
        controller.newIntent(Intent().putExtra("ReactExtras", "{}"))
        controller.get().openReactPage("Home", "{}")
        assertEquals(listOf(
            "NativeModule.openReactPage" to hashMapOf<String, Any?>("screen" to "Cart", "params" to "{\"n\":2}"),
            "NativeModule.openReactPage" to hashMapOf<String, Any?>("screen" to "Home", "params" to "{}"),
        ), eventsToJs())
        // openReactPage also rewrites the intent's ReactScreen.
        assertEquals("Home", controller.get().intent.getStringExtra("ReactScreen"))
    }

    @Test
    fun aNewIntentSetsTheStackedModeThatBackFollows() {
        page()
        val reused = page("Detail", stacked = true)
        // A stacked page has an enabled back callback, and a new intent with ReactStacked false
        // disables it.
        assertTrue(reused.get().onBackPressedDispatcher.hasEnabledCallbacks())
        reused.newIntent(Intent().putExtra("ReactScreen", "Cart").putExtra("ReactStacked", false))
        assertFalse(reused.get().onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun eventsBeforeTheHostIsReadyAreDropped() {
        // get() without setup() leaves the host unstarted, so both calls below find no context and
        // each logs once.
        val notStarted = Robolectric.buildActivity(ReactPageActivity::class.java, ReactPageActivity.createIntent(app)).get()
        notStarted.openReactPage("Cart", "{}")
        AndroidEventSink(app).send("onPushMessage", mapOf("topic" to "t"))
        assertNull(host.currentReactContext)
        assertEquals(2, ShadowLog.getLogs().count { it.msg.contains("ReactContext not ready") })
    }

    @Test
    fun eventSinkSendsPayloadToJs() {
        page()
        AndroidEventSink(app).send("onPushMessage", mapOf("topic" to "t", "payload" to "p"))
        assertEquals(listOf("onPushMessage" to hashMapOf<String, Any?>("topic" to "t", "payload" to "p")), eventsToJs())
    }
}
