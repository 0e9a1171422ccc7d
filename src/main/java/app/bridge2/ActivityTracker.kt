package app.bridge2

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Keeps the app's activities in the order they were created, as the lifecycle callbacks report them. */
object ActivityTracker : Application.ActivityLifecycleCallbacks {
    private val activities = mutableListOf<Activity>()

    /** The top activity that is not finishing, or null. */
    fun getCurrentActivity(): Activity? = activities.lastOrNull { !it.isFinishing }

    /** Finishes the top [count] activities that are not already finishing. */
    fun finishActivities(count: Int) {
        activities.filter { !it.isFinishing }.takeLast(count).forEach { it.finish() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities += activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities -= activity
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
