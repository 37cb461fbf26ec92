/*
 * Lets JavaScript pick one JPEG or PNG image through the system picker and get it back as a small
 * base64 JPEG. pickPhoto records a single Pending attempt under gate and launches the picker. The
 * activity-result listener matches that attempt by request code, then hands reading, decoding,
 * EXIF orientation and re-encoding to one background thread. Results from the listener and the
 * worker are settled through complete, which acts only while the attempt is still the pending one.
 * cancelAll bumps generation, which the worker checks between steps to drop stale work, and closes
 * the stream being read.
 */
package pl.galrovio.estate

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

class EstatePhotosModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * One picker request: code ties it to its activity result, generation is the session counter
     * value captured when it started, and promise is settled once through complete.
     */
    private data class Pending(val code: Int, val generation: Long, val promise: Promise)
    /**
     * Incremented by cancelAll; work whose captured generation no longer matches is abandoned at
     * its next check.
     */
    private val generation = AtomicLong(0)
    /**
     * Request codes start at 2100 and grow by one per pickPhoto call; they are never reset.
     */
    private val codes = AtomicInteger(2100)
    /**
     * Lock around pending so the busy check in pickPhoto, complete and cancelAll cannot
     * interleave.
     */
    private val gate = Any()
    /**
     * One thread, so images are processed one at a time off the main thread; invalidate shuts it
     * down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    @Volatile private var pending: Pending? = null
    /**
     * The stream the worker is reading right now, published so cancelAll can close it and end a
     * blocked read.
     */
    @Volatile private var activeInput: InputStream? = null

    init {
        context.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(activity: Activity, code: Int, result: Int, data: Intent?) {
                // Results arriving when no pick is outstanding, or carrying another request's
                // code, are ignored.
                val attempt = pending ?: return
                if (attempt.code != code) return
                val uri = data?.data
                // A cancelled picker (result not RESULT_OK) or a missing URI resolves with null
                // rather than rejecting.
                if (result != Activity.RESULT_OK || uri == null) return complete(attempt) { it.resolve(null) }
                // Only content URIs are accepted; file or other schemes are rejected before any
                // reading.
                if (uri.scheme != ContentResolver.SCHEME_CONTENT) return complete(attempt) { it.reject("PHOTO_LOCATION", "Wybierz zdjęcie w systemowym oknie Androida.") }

                executor.execute {
                    var bitmap: Bitmap? = null
                    try {
                        val original = try {
                            ByteArrayOutputStream().use { buffer ->
                                context.contentResolver.openInputStream(uri)?.use { input ->
                                    activeInput = input
                                    // Checked after activeInput is set: a cancel that ran before
                                    // the stream was published could not close it, so it is caught
                                    // here.
                                    if (generation.get() != attempt.generation) throw IllegalStateException()
                                    val chunk = ByteArray(8192)
                                    while (true) {
                                        val count = input.read(chunk)
                                        if (count < 0) break
                                        // Reading stops on cancel or once the total would pass 12
                                        // * 1024 * 1024 = 12,582,912 bytes; any failure here
                                        // leaves original null.
                                        if (generation.get() != attempt.generation || buffer.size() + count > 12 * 1024 * 1024) throw IllegalStateException()
                                        buffer.write(chunk, 0, count)
                                    }
                                } ?: throw IllegalStateException()
                                buffer.toByteArray()
                            }
                        } catch (_: Exception) { null }
                        bitmap = try {
                            // Only JPEG and PNG signatures are accepted
                            if (original == null || (original.size < 3 || !(original[0] == 0xFF.toByte() && original[1] == 0xD8.toByte() && original[2] == 0xFF.toByte())) &&
                                !original.copyOfRange(0, 8).contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
                            ) throw IllegalStateException()
                            // First pass only fills outWidth and outHeight without allocating
                            // pixels.
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeByteArray(original, 0, original.size, bounds)
                            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 50_000 || bounds.outHeight > 50_000) throw IllegalStateException()
                            var sample = 1
                            // The sample size doubles until the longer side divided by it is at
                            // most 1536, e.g. 4000×3000: 4000/1 and 4000/2 = 2000 exceed 1536,
                            // 4000/4 = 1000 does not, so sample is 4.
                            while (max(bounds.outWidth, bounds.outHeight) / sample > 1_536) sample *= 2
                            BitmapFactory.decodeByteArray(original, 0, original.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: throw IllegalStateException()
                        } catch (_: Exception) { null }
                        // Read and decode failures share one rejection.
                        if (original == null || bitmap == null) {
                            complete(attempt) { it.reject("PHOTO_NOT_READY", "Nie przygotowano zdjęcia. Wybierz JPEG lub PNG do 12 MB i spróbuj ponownie.") }
                            return@execute
                        }

                        try {
                            // BitmapFactory does not apply EXIF orientation, so it is read from
                            // the original bytes here; unreadable EXIF counts as normal.
                            val orientation = try { ExifInterface(original.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) } catch (_: Exception) { ExifInterface.ORIENTATION_NORMAL }
                            val matrix = Matrix()
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
                                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                                // postScale applies the mirror after the rotation, giving
                                // rotate-then-flip.
                                ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                                ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
                            }
                            if (!matrix.isIdentity) {
                                val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                                // createBitmap may hand back the same instance, so only a replaced
                                // bitmap is recycled.
                                if (oriented !== bitmap) { bitmap.recycle(); bitmap = oriented }
                            }

                            // Shrink and lower the quality until the JPEG fits the size limit
                            var encoded: ByteArray? = null
                            // Sizes are tried from largest down, and at each size qualities 85 to
                            // 40, until the JPEG is at most 180,000 bytes. If nothing fits even at
                            // 512, it fails. For example, a 1536×1152 bitmap scales by 1280/1536
                            // to 1280×960 first.
                            for (size in listOf(1_280, 1_024, 768, 512)) {
                                if (generation.get() != attempt.generation) throw IllegalStateException()
                                // Scaling only shrinks; a bitmap already within size is encoded as
                                // it is.
                                if (max(bitmap!!.width, bitmap.height) > size) {
                                    val scale = size.toFloat() / max(bitmap.width, bitmap.height)
                                    val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
                                    if (scaled !== bitmap) { bitmap.recycle(); bitmap = scaled }
                                }
                                for (quality in listOf(85, 70, 55, 40)) {
                                    val buffer = ByteArrayOutputStream()
                                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer)) throw IllegalStateException()
                                    if (buffer.size() <= 180_000) { encoded = buffer.toByteArray(); break }
                                }
                                // Leaves the size loop as soon as some quality fits.
                                if (encoded != null) break
                            }
                            val bytes = encoded ?: throw IllegalStateException()
                            // Last cancellation check after the costly encoding and before
                            // settling.
                            if (generation.get() != attempt.generation) throw IllegalStateException()
                            val result = Arguments.createMap().apply {
                                putString("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                                putString("mime", "image/jpeg")
                                putInt("bytes", bytes.size)
                                // Width and height describe the encoded image, after rotation and
                                // scaling.
                                putInt("width", bitmap.width)
                                putInt("height", bitmap.height)
                            }
                            complete(attempt) { it.resolve(result) }
                        } catch (_: Exception) {
                            complete(attempt) { it.reject("PHOTO_NOT_READY", "Nie przygotowano zdjęcia. Wybierz JPEG lub PNG do 12 MB i spróbuj ponownie.") }
                        }
                    } finally {
                        // Runs on every exit, including the early return, so the stream reference
                        // is cleared and the last bitmap recycled.
                        activeInput = null
                        bitmap?.recycle()
                    }
                }
            }
        })
    }
    override fun getName() = "EstatePhotos"
    /**
     * Does nothing unless attempt is still the pending one; pending is cleared before the action,
     * so a second call for the same attempt is ignored.
     */
    private fun complete(attempt: Pending, action: (Promise) -> Unit) { synchronized(gate) { if (pending !== attempt) return; pending = null; action(attempt.promise) } }

    @ReactMethod
    fun pickPhoto(promise: Promise) {
        // Without a foreground activity there is nothing to launch the picker from.
        val activity = context.currentActivity ?: return promise.reject("NO_ACTIVITY", "Otwórz aplikację, aby wybrać zdjęcie.")
        val code = codes.getAndIncrement()
        // Once the counter passes 9,000, every later pick is refused, because the counter never
        // goes back down.
        if (code > 9_000) return promise.reject("PHOTO_PICKER", "Uruchom aplikację ponownie.")
        // The generation is captured before the slot is taken, so a cancelAll that follows makes
        // this attempt stale.
        val attempt = Pending(code, generation.get(), promise)
        // Only one pick may be outstanding; a second call is rejected while the first is pending.
        synchronized(gate) { if (pending != null) return promise.reject("PHOTO_BUSY", "Zakończ poprzedni wybór zdjęcia."); pending = attempt }
        activity.runOnUiThread {
            // If cancelAll ran before this UI-thread task, the picker is not launched; that
            // attempt was already rejected.
            if (generation.get() != attempt.generation) return@runOnUiThread
            // A launch failure rejects and frees the slot through complete.
            try { activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "image/*"; putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png")); putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) }, code) } catch (_: Exception) { complete(attempt) { it.reject("PHOTO_PICKER", "Systemowy wybór zdjęcia jest niedostępny.") } }
        }
    }

    @ReactMethod
    fun cancelAll() {
        // Order matters: the generation bump makes the worker's checks fail, closing the stream
        // ends a blocked read, then the pending promise is rejected and the slot freed.
        generation.incrementAndGet()
        try { activeInput?.close() } catch (_: Exception) {}
        synchronized(gate) { pending?.promise?.reject("PHOTO_CANCELLED", "Sesja uległa zmianie."); pending = null }
    }
    /**
     * shutdownNow also interrupts the worker thread before the module is torn down.
     */
    override fun invalidate() { cancelAll(); executor.shutdownNow(); super.invalidate() }
}
