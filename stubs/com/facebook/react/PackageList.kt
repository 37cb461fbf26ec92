// Stands in for React Native's autolinked PackageList, which cannot be generated here: no npm
// package is autolinked, so it holds nothing.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
