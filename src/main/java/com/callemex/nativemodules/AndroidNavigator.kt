/*
 * Implements the Navigator port by turning navigation requests into activity launches. Every
 * method except openNative posts its work to a main-looper Handler, so callers on any thread have
 * it run in order on the UI thread. Each launch starts from the activity that ActivityTracker
 * reports as current. When none is tracked, it starts from the Application and adds
 * FLAG_ACTIVITY_NEW_TASK. React pages open ReactPageActivity and web pages open WebPageActivity,
 * while openNative only logs a warning.
 */
package com.callemex.nativemodules

import app.ports.Navigator

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import app.bridge2.ActivityTracker

class AndroidNavigator(
    private val application: Application,
) : Navigator {

    /**
     * Bound to the main looper so that posted lambdas run on the UI thread, where activities are
     * started and finished.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun dispatchCode(code: Int) {
        mainHandler.post {
            ActivityTracker.finishActivities(code)
        }
    }

    override fun openReactPage(screen: String, paramsJson: String, stacked: Boolean) {
        mainHandler.post {
            // Start from the visible activity, or from the application when none is tracked.
            val currentActivity = ActivityTracker.getCurrentActivity()
            val current = currentActivity ?: application

            // When stacked is false, a live ReactPageActivity is reused. If it is on top, it is
            // updated in place; otherwise it is reordered to the front with the new screen and
            // params as extras. A fresh instance is launched only when none exists.
            if (!stacked) {
                val existingRn = ReactPageActivity.getActiveInstance()
                if (existingRn != null) {
                    if (existingRn === currentActivity) {
                        // Current page is already the RN page — just update it in place.
                        existingRn.openReactPage(screen, paramsJson)
                    } else {
                        // An RN page exists elsewhere on the stack; bring it to the front.
                        val intent = Intent(current, ReactPageActivity::class.java).apply {
                            // An Application context cannot start an activity without NEW_TASK, so
                            // the flag is added only when no activity is tracked.
                            if (currentActivity == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            putExtra("ReactScreen", screen)
                            putExtra("ReactExtras", paramsJson)
                            putExtra("ReactStacked", false)
                        }
                        current.startActivity(intent)
                    }
                    return@post
                }
            }

            val intent = Intent(current, ReactPageActivity::class.java).apply {
                if (currentActivity == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("ReactScreen", screen)
                putExtra("ReactExtras", paramsJson)
                putExtra("ReactStacked", stacked)
            }
            current.startActivity(intent)
        }
    }

    override fun openWebPage(url: String, title: String, rawExtras: String) {
        mainHandler.post {
            val currentActivity = ActivityTracker.getCurrentActivity()
            val current = currentActivity ?: application
            val intent = Intent(current, WebPageActivity::class.java).apply {
                if (currentActivity == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("WebTitle", title)
                putExtra("WebUrl", url)
                putExtra("WebExtras", rawExtras)
            }
            current.startActivity(intent)
        }
    }

    override fun openNative(pageFlag: String, rawExtras: String) {
        Log.w(
            "AndroidNavigator",
            "openNative: no page mapped for pageFlag=$pageFlag extras=$rawExtras",
        )
    }
}
