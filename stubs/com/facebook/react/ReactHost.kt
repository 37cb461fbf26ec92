// Stands in for React Native's ReactHost, which cannot run here (react-android is not served and
// its runtime is native). There is no JavaScript engine and no rendering: only the native modules.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ReactContext

interface ReactHost {
  /** The context of the started host, holding its native modules; null before start and after destroy. */
  val currentReactContext: ReactContext?

  fun start()

  fun onHostResume(activity: Activity)

  fun onHostPause(activity: Activity)

  fun onHostDestroy(activity: Activity)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

  /** Invalidates every native module and drops the context. */
  fun destroy()
}
