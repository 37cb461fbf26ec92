// Stands in for React Native's DefaultReactActivityDelegate, which cannot run here (react-android
// is not served and its runtime is native). There is no renderer, so fabricEnabled changes nothing.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
