package pl.galrovio.estate

import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startHostsBothModulesOnOneContextWithMainActivity() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    assertTrue(activity.application is MainApplication)
    // releaseLevel is lateinit, so reading it throws if the application did not set it while
    // starting.
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    // setup() runs create, which starts the host and fills this context, and then resume, which
    // makes the context record this activity.
    val context = (activity.application as MainApplication).reactHost.currentReactContext!!
    assertTrue(context.getNativeModule("EstateDocuments") is EstateDocumentsModule)
    assertTrue(context.getNativeModule("EstatePhotos") is EstatePhotosModule)
    assertSame(activity, context.currentActivity)
  }

  @Test
  fun backFinishesOn12AndUpAndMovesTheTaskToBackOn11AndBelow() {
    val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    current.onBackPressed()
    assertTrue(current.isFinishing)

    val sdk = Build.VERSION.SDK_INT
    // Pretends to run on Android 11; the field is static, so the finally block must restore it or
    // later tests would see this version too.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val older = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      older.onBackPressed()
      assertTrue(shadowOf(older).isTaskMovedToBack)
      assertFalse(older.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
