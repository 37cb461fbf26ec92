/*
 * Drives saveDocument end to end: the module starts a create-document picker, the picker's answer
 * is simulated, and the file is fetched over HTTPS from a local mock server reached through a
 * default proxy. A content provider records deletions, so each test can check that a document that
 * failed a check is removed. The tests cover naming, input checks, busy and cancelled pickers,
 * failing answers and cancelAll.
 */
package pl.galrovio.estate

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Records the documents that the module deletes through DocumentsContract. */
class DocumentStore : ContentProvider() {
  /**
   * A thread-safe list, so deletions made off the test thread are still seen when the test reads
   * it.
   */
  val deleted = CopyOnWriteArrayList<Uri>()

  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    // deleteDocument reaches the provider as a call with this method name and the document in
    // EXTRA_URI; every other call is ignored.
    if (method == "android:deleteDocument") deleted.add(extras?.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java))
    return null
  }

  override fun onCreate() = true
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
  override fun getType(uri: Uri) = null
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class EstateDocumentsModuleTest {
  private val uuid = "0f8fad5b-d9cb-469f-a165-70867728950e"
  private val token = "t0ken-for-the-estate-api"
  /**
   * Starts with the "%PDF-1.7" line, then 20,000 bytes counting 0 to 255 and wrapping, so the body
   * is 20,009 bytes.
   */
  private val pdf = "%PDF-1.7\n".toByteArray() + ByteArray(20_000) { it.toByte() }
  private val server = MockWebServer()
  /**
   * The defaults in force before the test, restored in stop() so no later test goes through this
   * server.
   */
  private val proxySelector = ProxySelector.getDefault()
  private val socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
  private lateinit var activity: Activity
  private lateinit var module: EstateDocumentsModule
  private lateinit var store: DocumentStore
  private val document = Uri.parse("content://documents.test/document/1")

  @Before
  fun startAppAndServer() {
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("estate.example").build()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
    server.start()
    // Every connection, whatever its host, is sent to the mock server, so no real network is used.
    ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", server.port)))
    // Trusts the test certificate, whose name is estate.example, so the handshake through the
    // proxy succeeds.
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
    )
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    module = nativeModule(activity, "EstateDocuments") as EstateDocumentsModule
    // Registered under the authority of `document`, so deletions of that Uri land in this
    // provider.
    store = Robolectric.setupContentProvider(DocumentStore::class.java, "documents.test")
  }

  @After
  fun stop() {
    (activity.application as MainApplication).reactHost.destroy()
    ProxySelector.setDefault(proxySelector)
    HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
    server.close()
  }

  /**
   * Lowercase hex, two digits per byte: a byte of 10 gives "0a"; the uppercase row of
   * refusesInputOutsideItsScope relies on this case.
   */
  private fun sha256(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun answer(type: String, body: ByteArray, code: Int = 200) {
    // The request comes through the proxy, so its connection opens with CONNECT; it is not reused.
    server.enqueue(MockResponse.Builder().inTunnel().build())
    server.enqueue(
      MockResponse.Builder().code(code).addHeader("Content-Type", type).addHeader("Connection", "close")
        .body(Buffer().write(body)).build()
    )
  }

  /** Calls saveDocument and returns the picker intent it started, with the promise. */
  private fun save(path: String, mime: String, sha: String, name: String = "Umowa"): Pair<Intent, TestPromise> {
    val promise = TestPromise()
    module.saveDocument(path, token, name, mime, sha, promise)
    // Takes the intent out of the started list, so the next call sees only intents started later.
    return shadowOf(activity).nextStartedActivityForResult.intent to promise
  }

  private fun saveToDocument(path: String, mime: String, name: String, body: ByteArray, title: String) {
    answer(mime, body)
    val written = ByteArrayOutputStream()
    // Whatever the module writes to `document` collects here.
    shadowOf(activity.contentResolver).registerOutputStream(document, written)
    val (picker, promise) = save(path, mime, sha256(body), name)

    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
    assertEquals(setOf(Intent.CATEGORY_OPENABLE), picker.categories)
    assertEquals(mime, picker.type)
    // The title replaces "/" and ":" with "_" and keeps an existing extension whatever its case,
    // as in "Umowa/2026:najem.PDF" to "Umowa_2026_najem.PDF", while "Faktura 7" gains ".pdf".
    assertEquals(title, picker.getStringExtra(Intent.EXTRA_TITLE))
    answerPicker(activity, picker, document)

    // For pdf the module resolves saved true with 20,009 bytes and the body's hash.
    assertEquals(mapOf("saved" to true, "bytes" to body.size, "sha256" to sha256(body)), promise.await())
    assertArrayEquals(body, written.toByteArray())
    server.takeRequest() // CONNECT
    val request = server.takeRequest()
    // Both kinds of path are requested under /api/v1/, with the token as a bearer header.
    assertEquals("/api/v1/$path", request.target)
    assertEquals("Bearer $token", request.headers["Authorization"])
    assertEquals(listOf<Uri>(), store.deleted)
  }

  @Test
  fun savesAPdfFromFiles() =
    saveToDocument("files/$uuid", "application/pdf", "Umowa/2026:najem.PDF", pdf, "Umowa_2026_najem.PDF")

  @Test
  fun savesAnInvoicePdf() =
    saveToDocument("integrations/invoices/$uuid/pdf", "application/pdf", "Faktura 7", pdf, "Faktura 7.pdf")

  @Test
  fun refusesInputOutsideItsScope() {
    val sha = sha256(pdf)
    // Each row differs from a valid call in one way: a ".." step, a short token, a token with a
    // line break and a second header line, a non-PDF type, an uppercase hash.
    for ((path, tokenValue, mime, expected) in listOf(
      listOf("files/../$uuid", token, "application/pdf", sha),
      listOf("files/$uuid", "short", "application/pdf", sha),
      listOf("files/$uuid", "$token\r\nX-Injected: 1", "application/pdf", sha),
      listOf("files/$uuid", token, "text/html", sha),
      listOf("files/$uuid", token, "application/pdf", sha.uppercase()),
    )) {
      val promise = TestPromise()
      module.saveDocument(path, tokenValue, "x", mime, expected, promise)
      assertEquals(Rejected("DOCUMENT_SCOPE", "Nieprawidłowy dokument."), promise.await())
    }
    val invoice = TestPromise()
    // An invoice path takes only a PDF, with its own message.
    module.saveDocument("integrations/invoices/$uuid/pdf", token, "x", "image/png", "", invoice)
    assertEquals(Rejected("DOCUMENT_SCOPE", "Nieprawidłowy format faktury."), invoice.await())
    // No refused call ever reaches the picker.
    assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
  }

  @Test
  fun busyCancelledPickerAndWrongLocation() {
    // Leaves the picker open, so the next call finds a save already pending.
    val (picker, first) = save("files/$uuid", "application/pdf", "")
    val second = TestPromise()
    module.saveDocument("files/$uuid", token, "x", "application/pdf", "", second)
    assertEquals("DOCUMENT_BUSY", (second.await() as Rejected).code)

    answerPicker(activity, picker, null, Activity.RESULT_CANCELED)
    // A cancelled picker resolves with saved false rather than rejecting.
    assertEquals(mapOf("saved" to false), first.await())

    val (filePicker, third) = save("files/$uuid", "application/pdf", "")
    answerPicker(activity, filePicker, Uri.parse("file:///sdcard/Download/a.pdf"))
    assertEquals("DOCUMENT_LOCATION", (third.await() as Rejected).code)
    // Nothing is downloaded until the picker gives a location the module accepts.
    assertEquals(0, server.requestCount)
  }

  @Test
  fun answersThatFailACheckAreNotSavedAndTheDocumentIsDeleted() {
    val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, 0)
    // Each answer fails one check: the status, the content type, the signature, the SHA-256, the size.
    for ((mime, setAnswer, sha) in listOf<Triple<String, () -> Unit, String>>(
      Triple("application/pdf", { answer("application/pdf", pdf, code = 202) }, ""),
      Triple("application/pdf", { answer("text/html; charset=utf-8", pdf) }, ""),
      Triple("image/png", { answer("image/png", pdf) }, ""),
      Triple("image/png", { answer("image/png; charset=binary", png) }, sha256(pdf)),
      Triple("application/pdf", { answer("application/pdf", pdf + ByteArray(2 * 1024 * 1024)) }, ""),
    )) {
      setAnswer()
      // Cleared for each row, so the assertion below sees only this row's deletion.
      store.deleted.clear()
      shadowOf(activity.contentResolver).registerOutputStream(document, ByteArrayOutputStream())
      val (picker, promise) = save("files/$uuid", mime, sha)
      answerPicker(activity, picker, document)
      assertEquals("DOCUMENT_NOT_SAVED", (promise.await() as Rejected).code)
      // The document the picker created is deleted once a check fails, leaving no partial file.
      assertEquals(listOf(document), store.deleted)
    }
  }

  @Test
  fun cancelAllRejectsThePendingSaveAndDeletesTheLateDocument() {
    val (picker, promise) = save("files/$uuid", "application/pdf", "")
    // Cancels while the picker is still open.
    module.cancelAll()
    assertEquals("DOCUMENT_CANCELLED", (promise.await() as Rejected).code)

    // The picker answers after the cancel: the document it made is deleted, nothing is fetched,
    // and the promise is not settled a second time.
    answerPicker(activity, picker, document)
    assertEquals(listOf(document), store.deleted)
    assertEquals(0, server.requestCount)
    assertEquals(1, promise.settlements.get())
  }
}
