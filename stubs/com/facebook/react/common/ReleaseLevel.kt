// Stands in for React Native's ReleaseLevel, which cannot run here (react-android is not served).
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE,
}
