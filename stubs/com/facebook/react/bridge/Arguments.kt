// Stands in for React Native's Arguments and WritableMap, which cannot run here (react-android is
// not served and its maps are native): a map that keeps what is put in it.
package com.facebook.react.bridge

object Arguments {
  fun createMap() = WritableMap()
}

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  fun putInt(key: String, value: Int) {
    values[key] = value
  }

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun toHashMap() = HashMap(values)
}
