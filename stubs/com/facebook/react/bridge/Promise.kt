// Stands in for React Native's Promise, which cannot run here (react-android is not served): the
// JavaScript side hands one in to each call that returns a result.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)
}
