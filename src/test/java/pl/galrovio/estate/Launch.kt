package pl.galrovio.estate

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way Android does (MainApplication, then MainActivity through create, start
 * and resume) and prints what started. Run with `mvn -q test -Dtest=Launch`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
    val reactContext = (activity.application as MainApplication).reactHost.currentReactContext
    println("application:    ${activity.application.javaClass.name}")
    println("activity:       ${activity.javaClass.name}")
    println("theme:          ${activity.resources.getResourceEntryName(shadowOf(activity).callGetThemeResId())}")
    println("component:      ${activity.reactActivityDelegate.mainComponentName}")
    println("native modules: ${reactContext?.nativeModules?.keys}")
  }
}
