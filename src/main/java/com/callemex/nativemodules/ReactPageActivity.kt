/*
 * Hosts React Native screens either as the primary page or as a stacked page over it, chosen by
 * the ReactStacked extra. Launch options pass the ReactScreen and ReactExtras extras to JS as
 * initialPage and initialProps, and reactPagePrimary is true only for the primary. Only the
 * primary registers itself in a shared weak reference, which getActiveInstance reads. A stacked
 * page uses that lookup when destroyed, unloading only its app and keeping the React host the
 * primary still uses. Back presses finish a stacked page. New intents and openReactPage emit an
 * event telling JS which screen to show.
 */
package com.callemex.nativemodules

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference

class ReactPageActivity : ReactActivity() {
  companion object {
    /**
     * Volatile makes the write visible across threads; the weak reference lets a destroyed primary
     * be collected.
     */
    @Volatile
    private var activityRef: WeakReference<ReactPageActivity>? = null

    /** 判断是否为栈式叠加模式。 */
    fun isStacked(intent: Intent?): Boolean {
      // A missing intent or a missing extra both count as not stacked.
      return intent?.getBooleanExtra("ReactStacked", false) == true
    }

    /**
     * 返回自身 Activity 实例（如果当前有运行中的 ReactPageActivity）。
     */
    fun getActiveInstance(): ReactPageActivity? {
      val ref = activityRef
      val instance = ref?.get()
      // A finishing or destroyed activity counts as absent, so callers only get a live instance.
      return if (instance != null && !instance.isFinishing && !instance.isDestroyed) instance else null
    }

    /**
     * Default primary intent: the Home screen, empty JSON props, not stacked.
     */
    fun createIntent(context: Context): Intent {
      return Intent(context, ReactPageActivity::class.java).apply {
        putExtra("ReactScreen", "Home")
        putExtra("ReactExtras", "{}")
        putExtra("ReactStacked", false)
      }
    }
  }

  /**
   * Set from the intent in onCreate and again in onNewIntent; it decides back handling and whether
   * onDestroy clears activityRef.
   */
  private var stacked: Boolean = false
  /**
   * Enabled from the start, but only added to the dispatcher for stacked pages, where back becomes
   * finish.
   */
  private val backCallback = object : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
      finish()
    }
  }

  /**
   * React's fallback back action: a stacked page just closes, and a primary one uses the default.
   */
  override fun invokeDefaultOnBackPressed() {
    if (stacked) {
      finish()
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // Lets the delegate read the activity's intent at the moment it is asked, including one
    // replaced by setIntent.
    val outerRef = this
    return object : DefaultReactActivityDelegate(
      this,
      "callemex",
      DefaultNewArchitectureEntryPoint.fabricEnabled
    ) {
      override fun getLaunchOptions(): android.os.Bundle? {
        val intent = outerRef.intent
        val stacking = isStacked(intent)
        val screen = intent?.getStringExtra("ReactScreen") ?: "Home"
        val extras = intent?.getStringExtra("ReactExtras") ?: "{}"
        return Bundle().apply {
          putString("initialPage", screen)
          putString("initialProps", extras)
          // For example, ReactStacked true yields reactPagePrimary false.
          putBoolean("reactPagePrimary", !stacking)
        }
      }

      override fun onDestroy() {
        // 栈式页面叠加在主页面之上时，只执行软销毁（unloadApp），保留主页面使用的 ReactHost
        val intent = outerRef.intent
        // Soft destroy happens only while a live primary exists. With no primary, or if
        // getReactDelegate is null or throws, the full destroy below runs.
        if (isStacked(intent) && getActiveInstance() != null) {
          // ReactHost 属于 primary ReactPageActivity，保留复用
          try {
            val delegate = getReactDelegate()
            if (delegate != null) {
              delegate.unloadApp()
              Log.i("ReactPageActivity", "stacked soft-destroy: unloadApp only, keep ReactHost for primary")
              return
            }
          } catch (e: Exception) {
            Log.e("ReactPageActivity", "stacked soft-destroy failed, fallback to full destroy", e)
          }
        }
        super.onDestroy()
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    stacked = isStacked(intent)
    // Only a primary registers, so a stacked page leaves the primary's registration in place.
    if (!stacked) {
      // 只有主实例才注册为当前活跃页面
      activityRef = WeakReference(this)
    }
    super.onCreate(savedInstanceState)
    setupEdgeToEdge()
    // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    if (stacked) {
      onBackPressedDispatcher.addCallback(this, backCallback)
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // The intent is replaced so later reads of "ReactStacked", "ReactScreen" and "ReactExtras" use
    // the new values, and the stacked mode follows it, so back handling and teardown agree.
    setIntent(intent)
    stacked = isStacked(intent)
    // This only toggles the callback, so it acts only if onCreate or onResume already added it.
    backCallback.isEnabled = stacked
    // An intent without ReactScreen emits nothing; missing extras default to "{}".
    val screen = intent.getStringExtra("ReactScreen") ?: return
    val extras = intent.getStringExtra("ReactExtras")
    emitOpenReactPage(screen, extras ?: "{}")
  }

  override fun onResume() {
    super.onResume()
    setupEdgeToEdge()
    if (stacked) {
      // Removing and re-adding puts the callback on top of the dispatcher, which calls the most
      // recently added callback first.
      backCallback.remove()
      onBackPressedDispatcher.addCallback(this, backCallback)
    }
  }

  override fun onDestroy() {
    if (!stacked) {
      // 只有主实例清理自己的注册
      if (activityRef?.get() === this) {
        activityRef = null
      }
    }
    super.onDestroy()
  }

  @Suppress("DEPRECATION")
  override fun onBackPressed() {
    // Applies the same rule as invokeDefaultOnBackPressed on the deprecated path.
    if (stacked) {
      finish()
      return
    }
    super.onBackPressed()
  }

  /**
   * 更新 Intent 后通过事件通知 JS 端切换页面。
   */
  fun openReactPage(screen: String, extras: String) {
    // Copies the current intent and overrides the three extras, marking it primary, though the
    // stacked field is left unchanged.
    val newIntent = Intent(intent).apply {
      putExtra("ReactScreen", screen)
      putExtra("ReactExtras", extras)
      putExtra("ReactStacked", false)
    }
    setIntent(newIntent)
    emitOpenReactPage(screen, extras)
  }

  private fun emitOpenReactPage(screen: String, extrasJson: String) {
    try {
      val reactApp = application as? ReactApplication ?: return
      val reactContext = reactApp.reactHost?.currentReactContext
      // Without an active React instance, the event is dropped with a warning rather than queued.
      if (reactContext == null || !reactContext.hasActiveReactInstance()) {
        Log.w("ReactPageActivity", "emitOpenReactPage: ReactContext not ready, screen=$screen")
        return
      }
      val payload = Arguments.createMap().apply {
        putString("screen", screen)
        putString("params", extrasJson)
      }
      val emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      // JS receives screen and params, with params as the raw JSON string.
      emitter.emit("NativeModule.openReactPage", payload)
    } catch (e: Exception) {
      Log.e("ReactPageActivity", "emitOpenReactPage failed", e)
    }
  }

  private fun setupEdgeToEdge() {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT

    // Contrast enforcement for the bars exists only from API 29 (Q).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.isStatusBarContrastEnforced = false
      window.isNavigationBarContrastEnforced = false
    }

    configureInsetsController()
  }

  private fun configureInsetsController() {
    val controller = WindowInsetsControllerCompat(window, window.decorView)
    // A light appearance means dark bar icons, drawn over content that extends under the
    // transparent bars.
    controller.isAppearanceLightStatusBars = true
    controller.isAppearanceLightNavigationBars = true
  }
}
