// Stands in for Expo's ExpoReactHostFactory and React Native's host, which cannot run here
// (react-android is not served, its runtime is native, and Expo's Android code needs Gradle and the
// NDK). It does the host's part for native modules, with no JavaScript engine and no rendering.
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    Host(context, packageList)

  private class Host(private val context: Context, private val packages: List<ReactPackage>) : ReactHost {
    override var currentReactContext: ReactContext? = null
      private set

    /** Creates each package's native modules once, on one context, and keeps them by name. */
    override fun start() {
      if (currentReactContext != null) return
      currentReactContext = ReactApplicationContext(context).also { reactContext ->
        packages.flatMap { it.createNativeModules(reactContext) }
          .forEach { reactContext.nativeModules[it.getName()] = it }
      }
    }

    override fun onHostResume(activity: Activity) {
      currentReactContext?.onHostResume(activity)
    }

    override fun onHostPause(activity: Activity) {
      currentReactContext?.onHostPause()
    }

    override fun onHostDestroy(activity: Activity) {
      currentReactContext?.onHostPause()
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun destroy() {
      val reactContext = currentReactContext ?: return
      currentReactContext = null
      reactContext.onHostPause()
      reactContext.nativeModules.values.forEach { it.invalidate() }
    }
  }
}
