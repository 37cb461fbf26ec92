/*
 * Drives pickPhoto: the module starts an image picker, the answer is simulated, and the picked
 * bytes are served by the content resolver. A successful pick resolves to a base64 JPEG with its
 * type, size and dimensions, which pickPhoto checks against the decoded JPEG itself. The tests
 * cover a large rotated JPEG, a PNG, cancelled and wrong-location picks, unreadable input, a busy
 * module and cancelAll.
 */
package pl.galrovio.estate

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EstatePhotosModuleTest {
  private lateinit var activity: Activity
  private lateinit var module: EstatePhotosModule
  private val photo = Uri.parse("content://media.test/images/1")

  @Before
  fun startApp() {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    module = nativeModule(activity, "EstatePhotos") as EstatePhotosModule
  }

  @After
  fun stopHost() = (activity.application as MainApplication).reactHost.destroy()

  /** A noisy picture, so that its JPEG is large. */
  private fun picture(width: Int, height: Int, format: Bitmap.CompressFormat): ByteArray {
    // A fixed seed, so each run builds the same picture and the same compressed size.
    val random = Random(7)
    // Opaque pixels with a random red of 0 to 63, green rising across each row and blue fixed at
    // 0x80; at x = 1500 of 3000 the green is 1500 × 255 / 3000 = 127.
    val pixels = IntArray(width * height) { 0xFF000000.toInt() or (random.nextInt(64) shl 16) or ((it % width) * 255 / width shl 8) or 0x80 }
    val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    // PNG is lossless and ignores the quality of 95.
    return ByteArrayOutputStream().also { bitmap.compress(format, 95, it) }.toByteArray()
  }

  /** Calls pickPhoto and returns the picker intent it started, with the promise. */
  private fun pick(): Pair<Intent, TestPromise> {
    val promise = TestPromise()
    module.pickPhoto(promise)
    return shadowOf(activity).nextStartedActivityForResult.intent to promise
  }

  /** Picks [bytes] through the picker and returns the resolved map, checked against its JPEG. */
  private fun pickPhoto(bytes: ByteArray): Map<*, *> {
    // The module's read of `photo` gets these bytes.
    shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(bytes))
    val (picker, promise) = pick()
    assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
    assertEquals(setOf(Intent.CATEGORY_OPENABLE), picker.categories)
    assertEquals("image/*", picker.type)
    assertArrayEquals(arrayOf("image/jpeg", "image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    answerPicker(activity, picker, photo)

    val result = promise.await() as Map<*, *>
    // The checks below use the decoded JPEG, not what the module claims about it.
    val jpeg = Base64.decode(result["data"] as String, Base64.DEFAULT)
    assertArrayEquals(byteArrayOf(-1, -40, -1), jpeg.copyOf(3))
    assertTrue(jpeg.size <= 180_000)
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Reads only the header, filling outWidth and outHeight without building a bitmap.
    BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
    // Removing "data" leaves only the fields the module derives from the JPEG it returned.
    assertEquals(mapOf("mime" to "image/jpeg", "bytes" to jpeg.size, "width" to bounds.outWidth, "height" to bounds.outHeight), result - "data")
    return result
  }

  @Test
  fun picksALargeJpegTurnedByItsExifOrientation() {
    // ExifInterface writes tags into a file, so the picture goes through a temp file before being
    // read back.
    val file = File.createTempFile("photo", ".jpg")
    file.writeBytes(picture(3000, 2000, Bitmap.CompressFormat.JPEG))
    ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
    val bytes = file.readBytes().also { file.delete() }
    // The input is over 180,000 bytes, so passing the size check in pickPhoto shows the module
    // shrank it.
    assertTrue(bytes.size > 180_000)

    val result = pickPhoto(bytes)
    // Orientation 6 is a quarter turn, so 3000 × 2000 becomes 2000 × 3000, and scaling its long
    // side to 1280 gives a width of 2000 × 1280 / 3000 = 853.
    assertEquals(1280, result["height"])
    assertEquals(853, result["width"])
  }

  @Test
  fun picksAPng() {
    val result = pickPhoto(picture(400, 300, Bitmap.CompressFormat.PNG))
    // A 400 × 300 PNG keeps its size and comes back as a JPEG.
    assertEquals(400, result["width"])
    assertEquals(300, result["height"])
  }

  @Test
  fun cancelledWrongLocationUnreadableAndBusyPicks() {
    val (cancelled, nothing) = pick()
    answerPicker(activity, cancelled, null, Activity.RESULT_CANCELED)
    // A cancelled pick resolves with null rather than rejecting.
    assertEquals(null, nothing.await())

    val (elsewhere, location) = pick()
    answerPicker(activity, elsewhere, Uri.parse("file:///sdcard/DCIM/a.jpg"))
    assertEquals("PHOTO_LOCATION", (location.await() as Rejected).code)

    // Neither a non-image header nor empty input yields a photo.
    for (bytes in listOf("GIF89a-not-a-photo".toByteArray(), ByteArray(0))) {
      shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(bytes))
      val (picker, promise) = pick()
      answerPicker(activity, picker, photo)
      assertEquals("PHOTO_NOT_READY", (promise.await() as Rejected).code)
    }

    // Leaves this pick unanswered, so the module is still busy for the next call.
    pick()
    val busy = TestPromise()
    module.pickPhoto(busy)
    assertEquals("PHOTO_BUSY", (busy.await() as Rejected).code)
  }

  @Test
  fun cancelAllRejectsThePendingPickAndItsLateResultSettlesNothing() {
    val (picker, promise) = pick()
    module.cancelAll()
    assertEquals("PHOTO_CANCELLED", (promise.await() as Rejected).code)

    // The late answer carries a readable picture, so only the cancel can keep it from settling the
    // promise.
    shadowOf(activity.contentResolver).registerInputStream(photo, ByteArrayInputStream(picture(40, 30, Bitmap.CompressFormat.PNG)))
    answerPicker(activity, picker, photo)
    // Gives any work started by the late answer time to finish before the count is read.
    Thread.sleep(200)
    assertEquals(1, promise.settlements.get())
  }
}
