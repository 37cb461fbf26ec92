/*
 * Saves a server document to a location the user picks. saveDocument validates the request,
 * records one Pending job under gate and opens the system create-document picker with a new
 * request code. The activity listener matches the returned code, then on the executor downloads
 * over HTTPS without redirects, checks status, content type, size, signature and optional SHA-256,
 * and writes the bytes in chunks. cancelAll bumps generation, which aborts any step of a job
 * captured under an older value. complete settles a promise only while its job is still pending,
 * and a failed save deletes the created document.
 */
package pl.galrovio.estate

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.provider.DocumentsContract
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection

/**
 * Dokumenty:
 *  - Przed pobraniem: systemowe okno zapisu (ACTION_CREATE_DOCUMENT).
 *  - Pobierany tylko po HTTPS, z zasobu plików lub faktury integracji (PDF),
 *    z limitem rozmiaru i kontrolą sygnatury pliku.
 *  - Bez przekierowań; bajty zapisywane porcjami, dokument usuwany przy błędzie.
 */
class EstateDocumentsModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName() = "EstateDocuments"

  /**
   * One save request, with the generation it started under and its picker request code.
   */
  private data class Pending(
    val path: String,
    val token: String,
    val mime: String,
    val sha: String,
    val generation: Long,
    val code: Int,
    val promise: Promise
  )

  // Zmiana generacji unieważnia trwający zapis.
  private val generation = AtomicLong(0)
  /**
   * At most one job at a time; it is set and cleared under gate.
   */
  @Volatile private var pending: Pending? = null
  /**
   * Kept so cancelAll can disconnect an in-flight download from another thread, making the blocked
   * read throw.
   */
  @Volatile private var connection: HttpsURLConnection? = null
  // Jednowątkowy executor pobierania i zapisu dokumentu.
  private val executor = Executors.newSingleThreadExecutor()
  private val gate = Any()
  /**
   * Codes grow by one per call and are never reused; saveDocument refuses codes above 60000.
   */
  private val nextCode = AtomicInteger(19431)
  /**
   * Codes of pickers this module opened; removing a code on its result means each result is
   * handled once.
   */
  private val ownedCodes = mutableSetOf<Int>()

  /**
   * A job that was already cancelled or replaced is ignored, so a late result cannot settle a
   * promise twice.
   */
  private fun complete(job: Pending, block: (Promise) -> Unit) =
    synchronized(gate) { if (pending === job) { pending = null; block(job.promise) } }

  init {
    context.addActivityEventListener(object : BaseActivityEventListener() {
      override fun onActivityResult(activity: Activity, code: Int, result: Int, data: Intent?) {
        if (!synchronized(gate) { ownedCodes.remove(code) }) return
        val job = pending?.takeIf { it.code == code }
        val uri = data?.data
        // The code was ours but the job is gone, for example cancelled while the picker was open,
        // so the file the picker created is deleted.
        if (job == null) {
          if (result == Activity.RESULT_OK && uri?.scheme == ContentResolver.SCHEME_CONTENT) {
            try { DocumentsContract.deleteDocument(context.contentResolver, uri) } catch (_: Exception) {}
          }
          return
        }
        // Dismissing the picker resolves with saved false instead of rejecting.
        if (result != Activity.RESULT_OK || uri == null) {
          complete(job) { it.resolve(Arguments.createMap().apply { putBoolean("saved", false) }) }
          return
        }
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
          complete(job) { it.reject("DOCUMENT_LOCATION", "Wybierz miejsce zapisu w systemowym oknie Androida.") }
          return
        }

        executor.execute {

        try {
          // Each IllegalStateException here is a generic abort: the catch deletes the document and
          // rejects.
          if (generation.get() != job.generation) throw IllegalStateException()
          // Dopiero TERAZ pobieramy bajty do pamięci — tylko wybrane przez użytkownika.
          val url = URL("$API_ORIGIN/api/v1/${job.path}")
          val conn = (url.openConnection() as HttpsURLConnection).also { connection = it }
          // A redirect is then not HTTP_OK and aborts, so the bearer token goes only to
          // API_ORIGIN.
          conn.instanceFollowRedirects = false
          conn.connectTimeout = 12000
          conn.readTimeout = 15000
          conn.setRequestProperty("Authorization", "Bearer ${job.token}")
          conn.setRequestProperty("Origin", WEB_ORIGIN)
          conn.setRequestProperty("Accept", job.mime)

          if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException()
          // Only the media type before any parameters is compared, so "application/pdf;
          // charset=binary" matches application/pdf.
          if (conn.contentType?.substringBefore(';')?.trim() != job.mime) throw IllegalStateException()
          // 2 MiB is 2,097,152 bytes; the check runs before each write, so a body of exactly that
          // size passes and one byte more aborts.
          val maxBytes = 2 * 1024 * 1024
          val out = ByteArrayOutputStream()
          conn.inputStream.use { input ->
            val buffer = ByteArray(8192)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              // Checking generation on every read of up to 8 KiB lets cancelAll stop a long
              // download promptly.
              if (generation.get() != job.generation || out.size() + read > maxBytes) throw IllegalStateException()
              out.write(buffer, 0, read)
            }
          }
          val data = out.toByteArray()
          // The body must begin with the signature of the declared type: "%PDF-" for PDF, the
          // fixed 8-byte header for PNG, or FF D8 FF for JPEG.
          val validMagic = when (job.mime) {
            "application/pdf" -> data.size >= 5 && data.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray(Charsets.UTF_8))
            "image/png" -> data.size >= 8 && data.copyOfRange(0, 8).contentEquals(byteArrayOf(-119,80,78,71,13,10,26,10))
            "image/jpeg" -> data.size >= 3 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() && data[2] == 0xFF.toByte()
            else -> false
          }
          // Lowercase hex, the form saveDocument enforces for expectedSha, so plain string
          // equality works.
          val actualSha = MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it.toInt() and 255) }
          // An empty expected hash skips only the hash comparison.
          if (!validMagic || (job.sha.isNotEmpty() && actualSha != job.sha) || generation.get() != job.generation) throw IllegalStateException()

          // Mode "w" truncates; a null stream aborts like any other failure.
          context.contentResolver.openOutputStream(uri, "w")?.use { fileOut ->
            var offset = 0
            while (offset < data.size) {
              if (generation.get() != job.generation) throw IllegalStateException()
              val length = minOf(8192, data.size - offset)
              fileOut.write(data, offset, length)
              offset += length
            }
            fileOut.flush()
          } ?: throw IllegalStateException()
          // A cancel during the final write prevents reporting success.
          if (generation.get() != job.generation) throw IllegalStateException()
          complete(job) { it.resolve(Arguments.createMap().apply { putBoolean("saved", true); putInt("bytes", data.size); putString("sha256", actualSha) }) }
        } catch (_: Exception) {
          try { DocumentsContract.deleteDocument(context.contentResolver, uri) } catch (_: Exception) {}
          complete(job) { it.reject("DOCUMENT_NOT_SAVED", "Nie zapisano dokumentu. Sprawdź połączenie, uprawnienia i ponownie wybierz miejsce zapisu.") }
        } finally {
          // Clearing the handle keeps a later cancelAll from disconnecting a finished connection.
          connection?.disconnect(); connection = null
        }
        }
      }
    })
  }

  @ReactMethod
  fun saveDocument(
    path: String,
    token: String,
    name: String,
    mime: String,
    expectedSha: String,
    promise: Promise
  ) {
    // Tokens are 20 to 4096 characters without CR or LF, which would break the header; expectedSha
    // is empty or 64 lowercase hex digits.
    if (!Regex("^(files/$uuidPattern|integrations/invoices/$uuidPattern/pdf)$").matches(path) ||
      token.length !in 20..4096 || token.any { it == '\r' || it == '\n' } ||
      mime !in listOf("application/pdf", "image/png", "image/jpeg") ||
      expectedSha.isNotEmpty() && !Regex("^[a-f0-9]{64}$").matches(expectedSha)
    ) {
      promise.reject("DOCUMENT_SCOPE", "Nieprawidłowy dokument.")
      return
    }
    if (path.startsWith("integrations/") && mime != "application/pdf") {
      promise.reject("DOCUMENT_SCOPE", "Nieprawidłowy format faktury.")
      return
    }
    val activity = context.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Otwórz aplikację, aby zapisać dokument.")
      return
    }
    // Taken before the busy check, so a rejected call still uses up a code.
    val code = nextCode.getAndIncrement()
    if (code > 60_000) {
      promise.reject("DOCUMENT_PICKER", "Uruchom aplikację ponownie.")
      return
    }
    val job = Pending(path, token, mime, expectedSha, generation.get(), code, promise)
    // Checking and setting pending under one lock lets only one save run at a time.
    synchronized(gate) {
      if (pending != null) {
        promise.reject("DOCUMENT_BUSY", "Zakończ poprzedni zapis dokumentu.")
        return
      }
      pending = job
      ownedCodes.add(code)
    }

    activity.runOnUiThread {
      // cancelAll may have run between queuing and running this block.
      if (generation.get() != job.generation) {
        complete(job) { it.reject("DOCUMENT_CANCELLED", "Sesja uległa zmianie.") }
        return@runOnUiThread
      }
      try {
      val ext = if (mime == "image/png") ".png" else if (mime == "image/jpeg") ".jpg" else ".pdf"
      // Disallowed characters become "_", so "Umowa: A/B" turns into "Umowa_ A_B"; the result is
      // cut to 120 characters and trimmed, with a fallback if empty.
      val base = name
        .replace(Regex("[^\\p{L}\\p{N} ._-]"), "_")
        .take(120).trim().ifEmpty { "NexaEstate-dokument" }
      val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = mime
        // The extension is added only if missing, checked case-insensitively: "Scan.PDF" stays,
        // "Scan" becomes "Scan.pdf".
        putExtra(Intent.EXTRA_TITLE, if (base.lowercase().endsWith(ext)) base else "$base$ext")
      }
        activity.startActivityForResult(intent, code)
      } catch (_: Exception) {
        // The picker never opened, so its code is dropped before rejecting.
        synchronized(gate) { ownedCodes.remove(code) }
        complete(job) { it.reject("DOCUMENT_PICKER", "Systemowe okno zapisu jest niedostępne.") }
      }
    }
  }

  @ReactMethod
  fun cancelAll() {
    // Bumped before taking the lock, so running steps see a stale generation at once.
    generation.incrementAndGet()
    connection?.disconnect()
    synchronized(gate) {
      // Rejecting directly and clearing pending makes any later complete for this job do nothing.
      pending?.promise?.reject("DOCUMENT_CANCELLED", "Sesja uległa zmianie.")
      pending = null
    }
  }

  override fun invalidate() {
    cancelAll()
    // Interrupts the download thread; further execute calls are rejected.
    executor.shutdownNow()
    super.invalidate()
  }

  companion object {
    private const val API_ORIGIN = "https://estate.example"
    private const val WEB_ORIGIN = "https://estate.example"
    private val uuidPattern = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"
  }
}
