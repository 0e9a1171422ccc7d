/*
 * Exercises the native module that JS reaches: key-value storage, route-based page jumps, going
 * back, environment config from cache and a local HTTP server, base64 image saving, deep links
 * sent on as JS events, permission-gated voice capture, constants and restart. The module comes
 * from the React context that opening a React page creates, so every test begins with one page
 * open. Calls that answer through a Promise are awaited with TestPromise. Starts are read from the
 * shadow application after idling the main looper, and log checks search every tag.
 */
package com.callemex.nativemodules

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import app.bridge2.ActivityTracker
import app.bridge2.BridgeHolder
import com.callemex.MainActivity
import com.callemex.MainApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * Promise whose resolve completes a future, so a test can block on an answer delivered from
 * another thread; the image tests expect failures to resolve too, as maps with a code.
 */
class TestPromise : Promise {
    private val result = CompletableFuture<Any?>()
    override fun resolve(value: Any?) { result.complete(value) }
    /**
     * Blocks for at most 10 seconds and throws TimeoutException if nothing resolved.
     */
    fun await(): Any? = result.get(10, TimeUnit.SECONDS)
}

/** A React page as the app opens it, and its native module as JS reaches it. */
fun openReactModule(app: MainApplication): NativeModulesModule {
    // Setting up the page starts the React host; without that, currentReactContext is null and the
    // lookup below fails.
    Robolectric.buildActivity(ReactPageActivity::class.java, ReactPageActivity.createIntent(app)).setup()
    return app.reactHost.currentReactContext!!.getNativeModule(NativeModulesModule::class.java)!!
}

@RunWith(RobolectricTestRunner::class)
class NativeModulesModuleTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * Each test instance opens its own page, which stays at the bottom beneath any pages the test
     * adds.
     */
    private val module = openReactModule(app)

    private fun nextStarted(): Intent? {
        ShadowLooper.idleMainLooper()
        return shadowOf(app).nextStartedActivity
    }

    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    @After
    fun finishAll() = ActivityTracker.finishActivities(Int.MAX_VALUE)

    @Test
    fun putAndGet() {
        // put reports success as true, and get answers a missing key with an empty string, not
        // null.
        assertTrue(module.put("k", "v"))
        assertEquals("v", module.get("k"))
        assertEquals("", module.get("missing"))
    }

    @Test
    fun jumpPageOpensWhatTheRouteNames() {
        // "/rn/Detail" opens React screen Detail; needBack is taken out of the extras and becomes
        // the stacked flag, leaving {"id":1}.
        module.jumpPage("/rn/Detail", "{\"id\":1,\"needBack\":true}")
        val rn = nextStarted()!!
        assertEquals(listOf("Detail", "{\"id\":1}", true), listOf(rn.getStringExtra("ReactScreen"), rn.getStringExtra("ReactExtras"), rn.getBooleanExtra("ReactStacked", false)))
        // Stripping "/web/" leaves "//x.test/p", and the expected URL is "https:" plus that; the
        // title comes from the extras, which also pass through whole.
        module.jumpPage("/web///x.test/p", "{\"title\":\"T\"}")
        val web = nextStarted()!!
        assertEquals(WebPageActivity::class.java.name, web.component!!.className)
        assertEquals(listOf("https://x.test/p", "T", "{\"title\":\"T\"}"), listOf(web.getStringExtra("WebUrl"), web.getStringExtra("WebTitle"), web.getStringExtra("WebExtras")))
        // Native routes and unknown paths start nothing; each only leaves a log line.
        module.jumpPage("/native/scan", null)
        module.jumpPage("nowhere", null)
        assertNull(nextStarted())
        assertTrue(logged("openNative: no page mapped for pageFlag=scan"))
        assertTrue(logged("jumpPage: unknown path scheme, path=nowhere"))
    }

    @Test
    fun goBackFinishesTheTopActivitiesAtLeastOne() {
        val pages = List(3) { Robolectric.buildActivity(ReactPageActivity::class.java, ReactPageActivity.createIntent(app).putExtra("ReactStacked", true)).setup().get() }
        // -2 finishes the top two of the three added pages, so only the count's size matters here.
        module.goBack(-2)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(false, true, true), pages.map { it.isFinishing })
        // A count of 0 still finishes one page, the last of the three.
        module.goBack(0)
        ShadowLooper.idleMainLooper()
        assertTrue(pages[0].isFinishing)
    }

    @Test
    fun envConfigFromCacheOrDefaults() {
        // getEnvConfig merges baseUrl with the cached config's top-level entries: the number 2
        // comes back as "2" and the nested object is dropped.
        module.put("__env_base_url", "http://127.0.0.1:9")
        module.put("__env_config", "{\"channel\":\"h5\",\"n\":2,\"nested\":{}}")
        assertEquals(mapOf("baseUrl" to "http://127.0.0.1:9", "channel" to "h5", "n" to "2"), module.getEnvConfig().toHashMap())
        // A JSON array or unparsable text leaves only baseUrl, and no exception reaches the
        // caller.
        for (broken in listOf("[1]", "{oops")) {
            module.put("__env_config", broken)
            assertEquals(mapOf("baseUrl" to "http://127.0.0.1:9"), module.getEnvConfig().toHashMap())
        }
        module.put("__env_config", "{\"a\":\"1\"}")
        // Clearing removes the cached config but keeps the base URL.
        assertTrue(module.clearEnvConfigCache())
        assertEquals(mapOf("baseUrl" to "http://127.0.0.1:9"), module.getEnvConfig().toHashMap())
    }

    @Test
    fun launchRefreshCachesTheServersConfigAndKeepsItWhenDown() {
        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The path is relative to the test's working directory; the body is served unchanged to
        // every request on the context.
        val body = File("stubs/envconfig/api/app/config").readBytes()
        server.createContext("/api/app/config") { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
        server.start()
        module.put("__env_base_url", "http://127.0.0.1:${server.address.port}/")
        runBlocking { BridgeHolder.bridge.onLaunch(timeoutMs = 5000) }
        // Once the server is stopped, the second launch fails, logs the failure and leaves the
        // cached config exactly as before.
        server.stop(0)
        val config = module.getEnvConfig().toHashMap()
        assertEquals("http://127.0.0.1:8080/api", config["apiUrl"])
        runBlocking { BridgeHolder.bridge.onLaunch(timeoutMs = 5000) }
        assertEquals(config, module.getEnvConfig().toHashMap())
        assertTrue(logged("EnvConfigRepository.refresh failed"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun savesARealPngAndRejectsBadData() {
        // Native graphics mode lets Bitmap.compress produce real PNG bytes for the success case.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val saved = TestPromise().also { module.saveBase64Image(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), "image/png", it) }
        val result = (saved.await() as WritableMap).toHashMap()
        assertEquals(0, result["code"])
        assertTrue((result["data"] as String).startsWith("content://media/"))
        // The row count after the one good save is the baseline; none of the failing calls may add
        // a row.
        val rows = shadowOf(app.contentResolver).insertStatements.size
        // Empty data must give 1000, non-base64 text 1001, and "AAAA", which decodes but is no
        // image, 1003.
        for ((data, code) in listOf("" to 1000, "!!!" to 1001, "AAAA" to 1003)) {
            val failed = TestPromise().also { module.saveBase64Image(data, "image/png", it) }
            assertEquals(code, (failed.await() as WritableMap).toHashMap()["code"])
        }
        // An unsupported MIME type gives 1002.
        assertEquals(1002, (TestPromise().also { module.saveBase64Image("AAAA", "image/gif", it) }.await() as WritableMap).toHashMap()["code"])
        assertEquals(rows, shadowOf(app.contentResolver).insertStatements.size)
    }

    @Test
    fun deepLinksReachJs() {
        // Each link builds a new MainActivity with a VIEW intent; the two with the app's scheme
        // become events carrying their query parameters, and the other scheme emits nothing.
        for (link in listOf("callemex://wallet-auth?code=abc&state=s", "callemex://ucard-return?result=ok", "other://wallet-auth?x=1")) {
            Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        }
        val events = app.reactHost.currentReactContext!!.emittedEvents.map { (name, data) -> name to (data as WritableMap).toHashMap() }
        assertEquals(listOf(
            "onWalletAuthorizeReturn" to hashMapOf<String, Any?>("code" to "abc", "state" to "s"),
            "onUCardReturn" to hashMapOf<String, Any?>("result" to "ok"),
        ), events)
    }

    @Test
    fun voiceCaptureNeedsPermissionAndHandsBackTheRecording() {
        // Without RECORD_AUDIO the promise resolves false rather than failing.
        assertEquals(false, TestPromise().also { module.startVoiceCapture(it) }.await())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, TestPromise().also { module.startVoiceCapture(it) }.await())
        // The newest temp file named "voice…" is taken as the recording; bytes 1, 2, 3 are base64
        // "AQID", which stop must return before deleting the file.
        val file = File(System.getProperty("java.io.tmpdir")).listFiles { f -> f.name.startsWith("voice") }!!.maxByOrNull { it.lastModified() }!!
        file.writeBytes(byteArrayOf(1, 2, 3))
        assertEquals("AQID", TestPromise().also { module.stopVoiceCapture(it) }.await())
        assertFalse(file.exists())
        // Stopping with nothing recording resolves an empty string.
        assertEquals("", TestPromise().also { module.stopVoiceCapture(it) }.await())
        assertEquals(true, TestPromise().also { module.startVoiceCapture(it) }.await())
        assertEquals(true, TestPromise().also { module.cancelVoiceCapture(it) }.await())
    }

    @Test
    fun constantsAndRestart() {
        assertEquals(mapOf("isDebugBuild" to false, "channel" to "h5"), module.getConstants())
        val exit = RuntimeException("exit")
        // The manager turns System.exit into an exception so that the test process survives
        // restartApp; checkPermission allows everything else, including the reset to null.
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) { throw exit }
        })
        // A RuntimeException other than the one thrown from checkExit fails the assertion, and the
        // finally block always removes the manager.
        try {
            module.restartApp()
        } catch (e: RuntimeException) {
            assertEquals(exit, e)
        } finally {
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
        // The relaunch must already be started before exit: it targets MainActivity and clears the
        // task.
        val relaunch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
