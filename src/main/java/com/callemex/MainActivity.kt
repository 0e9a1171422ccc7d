/*
 * Routes the app start: the system splash is held until the first frame, any intent data URI is
 * handed to BridgeHolder.bridge as a deep link, and after a delay either ReactPageActivity or
 * OnboardingActivity is opened, depending on PropertyId.isOnboardingCompleted. The `active` flag
 * drives both the splash keep-on-screen condition and the pre-draw listener, while launchStarted
 * lets navigation begin once.
 */
package com.callemex

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.bridge2.BridgeHolder
import com.callemex.nativemodules.ReactPageActivity
import onboarding.PropertyId

class MainActivity : AppCompatActivity() {

    private var launchStarted = false
    private val handler = Handler(Looper.getMainLooper())
    private var active = true

    override fun onCreate(savedInstanceState: Bundle?) {
        val splash = installSplashScreen()
        // The system splash stays visible until the first frame has been drawn
        splash.setKeepOnScreenCondition { active }
        splash.setOnExitAnimationListener { it.remove() }
        super.onCreate(savedInstanceState)
        handleIntentData(intent)

        // If a ReactPageActivity instance is already active, the deep link has just been passed
        // on, so the splash is released and this activity finishes without inflating its layout.
        if (ReactPageActivity.getActiveInstance() != null) {
            active = false
            finish()
            return
        }

        setContentView(R.layout.activity_main)
        BridgeHolder.startDelayedInit()

        val splashView = findViewById<View>(R.id.splash_root)
        splashView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (!active) return true
                // The listener removes itself on the first draw. Clearing `active` inside a post
                // lets that frame land first, then the wait is 1500 ms when onboarding is done and
                // 3000 ms otherwise.
                splashView.viewTreeObserver.removeOnPreDrawListener(this)
                splashView.post {
                    active = false
                    val delay = if (PropertyId.isOnboardingCompleted(this@MainActivity)) 1500L else 3000L
                    handler.postDelayed({ navigateNext() }, delay)
                }
                return true
            }
        })
    }

    private fun navigateNext() {
        // A second call, or a call while finishing, returns early, so only one navigation starts.
        if (launchStarted || isFinishing) return
        launchStarted = true
        if (PropertyId.isOnboardingCompleted(this)) {
            openReactPage()
        } else {
            startActivity(Intent(this, OnboardingActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }
    }

    private fun openReactPage() {
        startActivity(ReactPageActivity.createIntent(this))
        overridePendingTransition(0, 0)
        finish()
    }

    override fun onDestroy() {
        // Drops a pending navigateNext so it never runs after destroy.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntentData(intent)
        if (ReactPageActivity.getActiveInstance() != null) finish()
    }

    private fun handleIntentData(intent: Intent?) {
        intent?.data?.let { BridgeHolder.bridge.handleDeepLink(it.toString()) }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {}
}
