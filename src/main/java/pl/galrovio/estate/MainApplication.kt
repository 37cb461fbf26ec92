/*
 * Starts React Native for the app process. It builds the React host lazily from the autolinked
 * package list plus EstateDocumentsPackage, sets the release level, and loads React Native. It
 * forwards application create and configuration-change events to the Expo lifecycle dispatcher.
 */
package pl.galrovio.estate

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked are added manually here
          add(EstateDocumentsPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() is "STABLE", so valueOf gives STABLE; the catch falls back to the same
    // value if the name ever fails to match.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    // The dispatcher is notified only after React Native has been loaded.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
