// Stands in for Expo's ReactActivityDelegateWrapper, which cannot run here (Expo's Android code
// needs Gradle and the NDK): with no Expo package to tell, it forwards to the delegate it wraps.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override val mainComponentName
    get() = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
}
