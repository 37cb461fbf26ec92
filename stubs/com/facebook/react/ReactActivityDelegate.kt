// Stands in for React Native's ReactActivityDelegate, which cannot run here (react-android is not
// served and its runtime is native): it starts the app's React host and tells it of the activity.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(private val activity: Activity, open val mainComponentName: String?) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = reactHost.start()

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactHost.onActivityResult(activity, requestCode, resultCode, data)
}
