/*
 * Runs PdfDownloadStore against Robolectric's shadow content resolver and an HTTPS MockWebServer,
 * checking how PDFs reach MediaStore Downloads. The shadow resolver records insert, update and
 * delete calls and hands out the output streams registered for row URIs, so tests read the saved
 * bytes and the values of each statement. A successful save inserts a pending row and later clears
 * IS_PENDING; a failed download deletes the row it inserted. Base64 input is checked for a PDF
 * MIME type before anything is inserted.
 */
package com.telretor.battery.app.driver

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.telretor.battery.app.driver.stubs.StubTls
import java.io.ByteArrayOutputStream
import java.net.URL
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers.Companion.headersOf
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfDownloadStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val resolver = shadowOf(context.contentResolver)
    /**
     * Serves HTTPS with the StubTls certificates, so a save from this server goes down the secure
     * path.
     */
    private val server = MockWebServer().apply { useHttps(StubTls.serverCertificates.sslSocketFactory()); start() }
    /**
     * A minimal PDF; its bytes are only compared byte for byte with what was written.
     */
    private val pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".toByteArray()

    // Robolectric's resolver names an inserted row by the collection and a counter from 1.
    private fun row(id: Int) = Uri.parse("${MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/$id")
    /**
     * Registered up front so the first inserted row, id 1, writes into this buffer.
     */
    private val written = ByteArrayOutputStream().also { resolver.registerOutputStream(row(1), it) }

    @After
    fun tearDown() = server.close()

    /**
     * allowHttp is false, so an http URL has to fail.
     */
    private fun save(url: URL) = PdfDownloadStore.saveRemote(context, url, null, "DriverApp/1", allowHttp = false)

    @Test
    fun remotePdfIsSavedIntoDownloads() {
        server.enqueue(MockResponse.Builder().body(Buffer().write(pdf)).build())

        val saved = save(server.url("/bills/invoice.pdf").toUrl())

        assertArrayEquals(pdf, written.toByteArray())
        assertEquals(pdf.size.toLong(), saved.sizeBytes)
        assertTrue(saved.fileName.endsWith(".pdf"))
        assertEquals("DriverApp/1", server.takeRequest().headers["User-Agent"])
        val inserted = resolver.insertStatements.single()
        assertEquals("application/pdf", inserted.contentValues.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertEquals(1, inserted.contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
        // Published only once the whole file is written.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
    }

    @Test
    fun failedDownloadsRemoveTheirPendingEntry() {
        // A 404 fails with code httpStatus, and the pending row 1 is deleted.
        server.enqueue(MockResponse(404, headersOf(), ""))
        assertEquals("httpStatus", assertThrows(PdfDownloadFailure::class.java) { save(server.url("/gone.pdf").toUrl()) }.code)
        assertEquals(listOf(row(1)), resolver.deletedUris)

        // A plain, non-TLS server; the second insert gets id 2, so that row needs its own
        // registered stream.
        val plain = MockWebServer().apply { enqueue(MockResponse.Builder().body(Buffer().write(pdf)).build()); start() }
        resolver.registerOutputStream(row(2), ByteArrayOutputStream())
        val insecure = assertThrows(PdfDownloadFailure::class.java) { save(plain.url("/bill.pdf").toUrl()) }
        plain.close()
        // With allowHttp false, the plain http URL is reported as insecureRedirect, and row 2 is
        // deleted too.
        assertEquals("insecureRedirect", insecure.code)
        assertEquals(listOf(row(1), row(2)), resolver.deletedUris)
    }

    @Test
    fun base64PdfNeedsAPdfMimeType() {
        val encoded = java.util.Base64.getEncoder().encodeToString(pdf)
        // A null MIME type gives missingMimeType and image/png gives unsupportedType; neither
        // reaches an insert.
        assertEquals("missingMimeType", assertThrows(PdfDownloadFailure::class.java) { PdfDownloadStore.saveBase64(context, encoded, "bill", null) }.code)
        assertEquals("unsupportedType", assertThrows(PdfDownloadFailure::class.java) { PdfDownloadStore.saveBase64(context, encoded, "bill", "image/png") }.code)
        assertTrue(resolver.insertStatements.isEmpty())
    }
}
