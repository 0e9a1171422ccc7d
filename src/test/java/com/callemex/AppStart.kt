/*
 * Runs the app headless under Robolectric, taking the config URL and the MQTT port from system
 * properties. followStartedActivities drives it: it advances the main looper, builds and sets up
 * every activity the app asked to start, and prints only the JS events emitted since its previous
 * call. Afterwards the test subscribes to a topic, publishes through mosquitto_pub until an event
 * reaches JS, then opens a web page and a React page through jumpPage.
 */
package com.callemex

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.bridge2.ActivityTracker
import app.network.createHttpClient
import com.callemex.nativemodules.NativeModulesModule
import com.facebook.react.bridge.WritableMap
import io.ktor.client.request.get
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start (build/start.sh runs it): MainApplication from the manifest, then the launcher
 * activity, each started activity opened as Android would, and a short JS session on the React
 * page. It prints each screen and each event that reaches JS, then ends.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * Counts the emitted events already printed, so each call prints only the new ones.
     */
    private var shownEvents = 0

    private fun followStartedActivities(ms: Long) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        while (true) {
            // Each started intent is taken once from the shadow application and made into a real
            // activity. The loop runs until none are left, so chains of starts are followed.
            val intent = shadowOf(app).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            ShadowLooper.idleMainLooper()
        }
        val events = app.reactHost.currentReactContext?.emittedEvents ?: return
        events.drop(shownEvents).forEach { (name, data) -> println("JS: event $name ${(data as WritableMap).toHashMap()}") }
        shownEvents = events.size
    }

    @Test
    fun start() {
        // Uses commit rather than apply so the base URL is stored before the launcher activity
        // reads it.
        app.getSharedPreferences("callemex_native_modules", Context.MODE_PRIVATE).edit()
            .putString("__env_base_url", System.getProperty("start.configUrl")).commit()
        // Delegates to ActivityTracker while printing each resumed screen with its intent extras.
        // The created and destroyed overrides replace ActivityTracker's handling of those two
        // callbacks.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks by ActivityTracker {
            override fun onActivityResumed(activity: Activity) = println("screen: ${activity.javaClass.simpleName} ${activity.intent.extras?.keySet()?.associateWith { activity.intent.extras!!.get(it) } ?: ""}")
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Loads the HTTP client's classes before the launch refresh's 1500 ms bound starts.
        runBlocking { createHttpClient().use { it.get(System.getProperty("start.configUrl")) } }
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        repeat(8) { followStartedActivities(1500) }
        val module = app.reactHost.currentReactContext!!.getNativeModule(NativeModulesModule::class.java)!!
        Thread.sleep(3000)
        println("JS: getEnvConfig ${module.getEnvConfig().toHashMap()}")
        module.subscribePush("callemex/news")
        val publish = ProcessBuilder("mosquitto_pub", "-h", "127.0.0.1", "-p", System.getProperty("start.mqttPort"), "-V", "mqttv5", "-t", "callemex/news", "-m", "hello from mosquitto")
        // Publishes up to 50 times, 200 ms apart, until any event has been emitted, since the
        // subscription may not be active when the first publish goes out.
        for (attempt in 1..50) {
            publish.start().waitFor()
            Thread.sleep(200)
            if (app.reactHost.currentReactContext!!.emittedEvents.isNotEmpty()) break
        }
        followStartedActivities(0)
        module.jumpPage("/web/${System.getProperty("start.configUrl")}/api/app/config", "{\"title\":\"Env config\"}")
        followStartedActivities(0)
        module.jumpPage("/rn/Detail", "{\"needBack\":true}")
        followStartedActivities(0)
        ActivityTracker.finishActivities(Int.MAX_VALUE)
        println("start: done")
    }
}
