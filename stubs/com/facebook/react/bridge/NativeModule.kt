// Stands in for React Native's NativeModule and ReactContextBaseJavaModule, which cannot run here
// (react-android is not served and there is no JavaScript engine to call them).
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  /** Called once when the host that created the module is destroyed. */
  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule
