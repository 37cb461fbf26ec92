// Stands in for React Native's ReactNativeApplicationEntryPoint, which cannot run here: React
// Native's native libraries (Hermes, JNI) are not served, so there is nothing to load.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {}
}
