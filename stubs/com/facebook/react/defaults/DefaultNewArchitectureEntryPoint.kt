// Stands in for React Native's DefaultNewArchitectureEntryPoint, which cannot run here
// (react-android is not served and its runtime is native).
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /** Set by the application when it starts. */
  lateinit var releaseLevel: ReleaseLevel

  val fabricEnabled: Boolean = true
}
