package pl.galrovio.estate

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf

/** A rejected call as JavaScript sees it: its code and message. */
data class Rejected(val code: String, val message: String?)

/** Plays JavaScript's part for one call: resolves to the map's values, null, or a [Rejected]. */
class TestPromise : Promise {
  private val settled = CompletableFuture<Any?>()

  /** How many times the module settled this promise. */
  val settlements = AtomicInteger()

  override fun resolve(value: Any?) = settle(if (value is WritableMap) value.toHashMap() else value)

  override fun reject(code: String, message: String?) = settle(Rejected(code, message))

  private fun settle(value: Any?) {
    settlements.incrementAndGet()
    settled.complete(value)
  }

  fun await(): Any? = settled.get(20, TimeUnit.SECONDS)
}

/** The native module that JavaScript finds by [name] in the app's React host. */
fun nativeModule(activity: Activity, name: String): NativeModule? =
  (activity.application as MainApplication).reactHost.currentReactContext?.getNativeModule(name)

/** The system picker that [activity] started with [picker] answers with [uri], as on a phone. */
fun answerPicker(activity: Activity, picker: Intent, uri: Uri?, result: Int = Activity.RESULT_OK) =
  shadowOf(activity).receiveResult(picker, result, Intent().setData(uri))
