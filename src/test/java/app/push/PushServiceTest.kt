/*
 * Runs push messaging end to end. It uses a mosquitto broker on a loopback port,
 * NativeModulesModule calls to subscribe and unsubscribe, and the React context's emitted
 * onPushMessage events as the place messages must arrive. launchWithBroker writes a base URL and
 * an env config through the module, then runs the bridge's launch. The tests cover delivery,
 * unsubscribe, and the PushLog lines written when no broker is configured or the broker is down.
 */
package app.push

import app.bridge2.ActivityTracker
import app.bridge2.BridgeHolder
import com.callemex.MainApplication
import com.callemex.nativemodules.NativeModulesModule
import com.callemex.nativemodules.openReactModule
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Binding port 0 on loopback and closing at once yields a port that nothing holds at that moment,
 * though another process could take it before it is used.
 */
fun freePort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

/** Debian's mosquitto on a free loopback port, for as long as the test needs it. */
class Mosquitto : AutoCloseable {
    val port = freePort()
    private val conf = File.createTempFile("mosquitto", ".conf").apply { writeText("listener $port 127.0.0.1\nallow_anonymous true\n") }
    private val process = ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.path).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls with a plain TCP connect until the broker accepts. It fails after 10 seconds, or
        // as soon as the process has exited.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline && process.isAlive) { "mosquitto did not start" }
            Thread.sleep(50)
        }
    }

    fun publish(topic: String, message: String) {
        ProcessBuilder("mosquitto_pub", "-h", "127.0.0.1", "-p", "$port", "-V", "mqttv5", "-t", topic, "-m", message).start().waitFor()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        conf.delete()
    }
}

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val module: NativeModulesModule = openReactModule(app)

    private fun messages() = app.reactHost.currentReactContext!!.emittedEvents
        .filter { it.first == "onPushMessage" }
        .map { (_, data) -> (data as WritableMap).toHashMap().let { "${it["topic"]}=${it["payload"]}" } }

    /**
     * Publishes again every 100 ms until the expected message shows up, since a publish sent
     * before the subscription is in place may not be delivered. Fails after 10 seconds.
     */
    private fun awaitMessage(expected: String, publish: () -> Unit) {
        val deadline = System.currentTimeMillis() + 10_000
        while (expected !in messages()) {
            assertTrue("no $expected", System.currentTimeMillis() < deadline)
            publish()
            Thread.sleep(100)
        }
    }

    private fun launchWithBroker(broker: String?) {
        // Nothing listens at this base URL. The env config written next either names the broker or
        // has no mqttBroker key.
        module.put("__env_base_url", "http://127.0.0.1:${freePort()}")
        module.put("__env_config", if (broker == null) "{}" else "{\"mqttBroker\":\"$broker\"}")
        runBlocking { BridgeHolder.bridge.onLaunch(timeoutMs = 5000) }
    }

    private fun pushLog() = ShadowLog.getLogsForTag("PushLog").map { it.msg }

    @After
    fun finishAll() = ActivityTracker.finishActivities(Int.MAX_VALUE)

    @Test
    fun subscribedTopicsReachJsUntilUnsubscribed() {
        Mosquitto().use { broker ->
            module.subscribePush("news/a")
            launchWithBroker("tcp://127.0.0.1:${broker.port}")
            module.subscribePush("news/b")
            awaitMessage("news/a=first") { broker.publish("news/a", "first") }
            awaitMessage("news/b=first") { broker.publish("news/b", "first") }
            broker.publish("other/c", "never")
            module.unsubscribePush("news/a")
            // Gives the unsubscribe time to take effect before the publish that must not arrive.
            Thread.sleep(300)
            broker.publish("news/a", "after")
            awaitMessage("news/b=after") { broker.publish("news/b", "after") }
            // Once news/b=after has arrived, this extra wait lets any late news/a or other/c
            // message land before the check.
            Thread.sleep(200)
            assertFalse(messages().any { it == "news/a=after" || it.startsWith("other/c") })
        }
    }

    @Test
    fun noBrokerOrABrokerThatIsDownIsLogged() {
        launchWithBroker(null)
        assertEquals(listOf("no broker in the env config (mqttBroker)"), pushLog())
        launchWithBroker("tcp://127.0.0.1:${freePort()}")
        val deadline = System.currentTimeMillis() + 10_000
        // The second log line appears only after the connection attempt fails, so this waits up to
        // 10 seconds for it.
        while (pushLog().size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(pushLog().last().startsWith("push connection to tcp://127.0.0.1:"))
        module.subscribePush("news/a")
    }

    @Test
    fun aRefreshPastTheLaunchBoundStillStartsPush() {
        // This socket listens but never answers, so the config request outlasts the 300 ms launch
        // bound. Push must still start and log the missing broker.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            module.put("__env_base_url", "http://127.0.0.1:${silent.localPort}")
            module.put("__env_config", "{}")
            runBlocking { BridgeHolder.bridge.onLaunch(timeoutMs = 300) }
        }
        assertEquals(listOf("no broker in the env config (mqttBroker)"), pushLog())
    }
}
