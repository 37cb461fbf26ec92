// Stands in for React Native's ReactContext, which cannot run here (react-android is not served and
// its runtime is native): it holds the native modules by name, the current activity, and hands
// activity results to its listeners.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()
  internal val nativeModules = LinkedHashMap<String, NativeModule>()

  @Volatile
  var currentActivity: Activity? = null
    private set

  fun getNativeModule(moduleName: String): NativeModule? = nativeModules[moduleName]

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  fun onHostPause() {
    currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
}
