// Stands in for React Native's ReactApplication, which cannot run here (react-android is not served).
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
