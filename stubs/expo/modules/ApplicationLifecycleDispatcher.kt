// Stands in for Expo's ApplicationLifecycleDispatcher, which cannot run here (Expo's Android code
// needs Gradle and the NDK): no Expo package is installed here, so there is no listener to tell.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
