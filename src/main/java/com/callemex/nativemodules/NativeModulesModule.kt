/*
 * Exposes a React Native module named "NativeModule" that forwards JS calls to the AppBridge in
 * BridgeHolder. It also offers voice recording through one shared AudioRecorder and an app
 * restart. Methods marked blocking return their value straight to JS, and fire-and-forget methods
 * return nothing. Image saving and stopping or clearing the recorder run on a module-owned IO
 * coroutine scope and answer through a Promise. That scope is cancelled in invalidate. Voice
 * capture is meant to be started before it is stopped or cancelled.
 */
package com.callemex.nativemodules

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.bridge.AppBridge
import app.image.ImageResult
import app.bridge2.AudioRecorder
import app.bridge2.BridgeHolder
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

@ReactModule(name = NativeModulesModule.NAME)
class NativeModulesModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * SupervisorJob keeps one failed launch from cancelling the whole scope, so later saves and
   * recorder calls can still launch; Dispatchers.IO keeps that work off the thread that invokes
   * module methods.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * Reads BridgeHolder.bridge on every call instead of caching it, so each method uses whatever
   * bridge is current at call time.
   */
  private fun getBridge(): AppBridge = BridgeHolder.bridge
  /**
   * Start, stop and cancel all share this one recorder, so overlapping capture requests from JS
   * act on the same instance.
   */
  private val voiceCapture = AudioRecorder()

  private fun ImageResult.toWritableMap(): WritableMap = Arguments.createMap().also { map ->
    map.putInt("code", code)
    map.putString("message", message)
    // A null data becomes an explicit JS null under the "data" key rather than an absent key.
    if (data != null) {
      map.putString("data", data)
    } else {
      map.putNull("data")
    }
  }

  override fun getName(): String = NAME

  override fun getConstants(): MutableMap<String, Any> {
    // Fixed values: JS always sees isDebugBuild false and channel "h5", whatever the actual build.
    return mutableMapOf(
      "isDebugBuild" to false,
      "channel" to "h5",
    )
  }

  @ReactMethod
  fun jumpPage(path: String, extrasJson: String?) {
   // A null extras JSON reaches the bridge as an empty string, never as null.
   return getBridge().jumpPage(path, extrasJson ?: "")
  }

  @ReactMethod
  fun goBack(resultCode: Int?) {
    // Without a result code, -1 is passed to the bridge.
    getBridge().goBack(resultCode ?: -1)
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isUCardInstalled(): Boolean {
    return getBridge().isUCardInstalled()
  }

  @ReactMethod
  fun openUCardStore() {
    return getBridge().openUCardStore()
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getEnvConfig(): WritableMap {
    val map = Arguments.createMap()
    // Each bridge entry is copied as a string into a fresh map that JS receives synchronously.
    getBridge().getEnvConfig().forEach { (key, value) ->
      map.putString(key, value)
    }
    return map
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun clearEnvConfigCache(): Boolean {
    getBridge().clearEnvConfigCache()
    // Returns true unconditionally so the synchronous JS call always has a value to receive.
    return true
  }

  @ReactMethod
  fun openUCard(extras: String) {
    return getBridge().openUCard(extras)
  }

  @ReactMethod
  fun saveBase64Image(name: String, image: String, promise: Promise) {

    // Saving runs on the IO scope, and the promise resolves with the mapped result rather than
    // rejecting.
    scope.launch {
      val imageResult = getBridge().saveBase64Image(name, image)
      promise.resolve(imageResult.toWritableMap())
    }
  }

  @ReactMethod
  fun subscribePush(topic: String) {
    getBridge().subscribe(topic)
  }

  @ReactMethod
  fun unsubscribePush(topic: String) {
    getBridge().unsubscribe(topic)
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun put(key: String, value: String): Boolean {
    return getBridge().storeValue(key, value)
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun get(key: String): String? {
    return getBridge().getStoredString(key)
  }

  @ReactMethod
  fun startVoiceCapture(promise: Promise) {
    // A missing RECORD_AUDIO grant resolves false before the recorder is touched, and a
    // SecurityException from start also resolves false.
    if (reactApplicationContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      promise.resolve(false)
      return
    }
    try{
      promise.resolve(voiceCapture.start())
    } catch (e: SecurityException){
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun stopVoiceCapture(promise: Promise) {
    scope.launch {
      try{
        // Any exception while stopping resolves an empty string, so JS still receives a string.
        promise.resolve(voiceCapture.stopAndGetBase64())
      }catch (e: Exception){
        promise.resolve("")
      }
    }
  }

  @ReactMethod
  fun cancelVoiceCapture(promise: Promise) {
    scope.launch {
      // Resolves true once clear returns, whatever state the recorder was in.
      voiceCapture.clear()
      promise.resolve(true)
    }
  }

  /**
   * Stubs that JS event emitters call when listeners are added or removed.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // Intentionally empty
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    // Intentionally empty
  }

  @ReactMethod
  fun restartApp() {
    reactApplicationContext.getSharedPreferences("callemex_native_modules", Context.MODE_PRIVATE)
      .edit()
      .commit()

    // If a launch intent exists, the launcher activity starts in a fresh task and the process
    // exits with status 0. If none exists, nothing else happens.
    reactApplicationContext.packageManager
      .getLaunchIntentForPackage(reactApplicationContext.packageName)
      ?.let { launchIntent ->
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        reactApplicationContext.startActivity(launchIntent)
        exitProcess(0)
      }
  }

  override fun invalidate() {
    // Stops pending launched jobs before the module is released.
    scope.cancel()
    super.invalidate()
  }

  companion object {
    /**
     * JS looks up this module by this name.
     */
    const val NAME = "NativeModule"
  }
}
