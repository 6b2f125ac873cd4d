/*
 * Saves PDF content as a new MediaStore download entry or into a caller-supplied content Uri; the
 * content is either fetched over HTTP(S) or decoded from a base64 or data-URL string. Each public
 * save function produces its bytes through a writer lambda and passes it to saveStream or
 * saveToUri. writeRemotePdf streams and validates the download while copying it, and writePdfBytes
 * writes an array that decodeBase64Pdf has already checked. Those two helpers open the output,
 * enforce size limits and return a SavedPdf. Failures are reported as PdfDownloadFailure with a
 * short code, and a partly written destination is deleted before the error is rethrown.
 */
package com.telretor.battery.app.driver

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.Locale

object PdfDownloadStore {
    /**
     * 50 MiB, or 52,428,800 bytes. It is checked against the declared Content-Length, again on
     * every streamed chunk, and once more after the write.
     */
    const val MAX_REMOTE_BYTES = 50L * 1024L * 1024L
    const val MAX_BASE64_BYTES = 10 * 1024 * 1024
    /**
     * Base64 encoding of the full 10 MiB byte limit needs ceil(10,485,760 / 3) * 4 = 13,981,016
     * characters. This cap leaves 18,984 characters of slack for whitespace or a data-URL prefix.
     */
    const val MAX_BASE64_CHARACTERS = 14_000_000

    private const val TAG = "DriverPdfDownload"
    private const val PDF_MIME_TYPE = "application/pdf"
    /**
     * These are the expected leading bytes of any accepted payload. Both the streaming path and
     * the decoded path compare the first PDF_HEADER.size bytes against them.
     */
    private val PDF_HEADER = "".toByteArray(Charsets.US_ASCII)

    fun saveRemote(
        context: Context,
        sourceUrl: URL,
        requestedFileName: String?,
        userAgent: String,
        allowHttp: Boolean
    ): SavedPdf {
        // The fallback takes the last path segment, so "/files/a.pdf" gives "a.pdf". saveStream
        // sanitizes the name afterwards.
        val fileName = requestedFileName ?: sourceUrl.path.substringAfterLast('/')
        return saveStream(context, fileName, MAX_REMOTE_BYTES) { output ->
            writeRemotePdf(sourceUrl, userAgent, allowHttp, output)
        }
    }

    fun saveRemoteToUri(
        context: Context,
        destinationUri: Uri,
        sourceUrl: URL,
        requestedFileName: String?,
        userAgent: String,
        allowHttp: Boolean
    ): SavedPdf {
        val fileName = requestedFileName ?: sourceUrl.path.substringAfterLast('/')
        return saveToUri(
            context,
            destinationUri,
            sanitizedPdfFileName(fileName),
            MAX_REMOTE_BYTES
        ) { output -> writeRemotePdf(sourceUrl, userAgent, allowHttp, output) }
    }

    /**
     * Returns the number of bytes copied to output. The caller owns output and closes it, while
     * this method closes the response stream and disconnects.
     */
    private fun writeRemotePdf(
        sourceUrl: URL,
        userAgent: String,
        allowHttp: Boolean,
        output: OutputStream
    ): Long {
        // A URL whose connection is not an HttpURLConnection, such as a file URL, fails the cast
        // and is rejected here before any request is made.
        val connection = sourceUrl.openConnection() as? HttpURLConnection
            ?: throw PdfDownloadFailure("invalidSource")
        try {
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/pdf,application/octet-stream;q=0.8")
            connection.setRequestProperty("User-Agent", userAgent)
            // Reading responseCode is what performs the request, so connection errors are
            // collapsed into downloadFailed at this point.
            val responseCode = try {
                connection.responseCode
            } catch (_: Throwable) {
                throw PdfDownloadFailure("downloadFailed")
            }
            if (responseCode !in 200..299) throw PdfDownloadFailure("httpStatus")
            // Redirects may have changed the scheme; only accept https (or http when allowed).
            val finalScheme = connection.url.protocol.lowercase(Locale.ROOT)
            if (finalScheme != "https" && !(allowHttp && finalScheme == "http")) {
                throw PdfDownloadFailure("insecureRedirect")
            }
            // HttpURLConnection reports -1 when the length is unknown, so such responses pass this
            // check and rely on the running total inside the loop.
            if (connection.contentLengthLong > MAX_REMOTE_BYTES) {
                throw PdfDownloadFailure("fileTooLarge")
            }
            val input = try {
                connection.inputStream
            } catch (_: Throwable) {
                throw PdfDownloadFailure("downloadFailed")
            }
            return input.use { stream ->
                val header = ByteArray(PDF_HEADER.size)
                var headerBytes = 0
                var totalBytes = 0L
                val buffer = ByteArray(8192)
                while (true) {
                    val read = try {
                        stream.read(buffer)
                    } catch (_: Throwable) {
                        throw PdfDownloadFailure("downloadFailed")
                    }
                    if (read < 0) break
                    // The header can span several reads. If the first read returns fewer bytes
                    // than the header needs, later reads fill the remaining positions until
                    // header.size bytes are collected.
                    if (headerBytes < header.size) {
                        val copied = minOf(read, header.size - headerBytes)
                        buffer.copyInto(header, headerBytes, 0, copied)
                        headerBytes += copied
                    }
                    totalBytes += read
                    // Checking after each chunk stops an oversized or unbounded body as soon as it
                    // crosses the limit, without waiting for the end. Bytes already written are
                    // removed by the caller's cleanup.
                    if (totalBytes > MAX_REMOTE_BYTES) throw PdfDownloadFailure("fileTooLarge")
                    try {
                        output.write(buffer, 0, read)
                    } catch (error: Throwable) {
                        throw storageFailure(stage = "write", error = error)
                    }
                }
                // An empty body gets its own code before the header test, which would otherwise
                // report it as invalidPdf.
                if (totalBytes <= 0L) throw PdfDownloadFailure("emptyFile")
                if (headerBytes < header.size || !header.contentEquals(PDF_HEADER)) {
                    throw PdfDownloadFailure("invalidPdf")
                }
                totalBytes
            }
        } finally {
            connection.disconnect()
        }
    }

    fun saveBase64(
        context: Context,
        source: String,
        requestedFileName: String?,
        requestedMimeType: String?
    ): SavedPdf {
        // Decoding and validation happen before any MediaStore row is created, so bad input leaves
        // nothing to clean up.
        val bytes = decodeBase64Pdf(source, requestedMimeType)
        return saveStream(context, requestedFileName, MAX_BASE64_BYTES.toLong()) { output ->
            writePdfBytes(output, bytes)
        }
    }

    fun saveBase64ToUri(
        context: Context,
        destinationUri: Uri,
        source: String,
        requestedFileName: String?,
        requestedMimeType: String?
    ): SavedPdf {
        val bytes = decodeBase64Pdf(source, requestedMimeType)
        return saveToUri(
            context,
            destinationUri,
            sanitizedPdfFileName(requestedFileName.orEmpty()),
            MAX_BASE64_BYTES.toLong()
        ) { output -> writePdfBytes(output, bytes) }
    }

    internal fun decodeBase64Pdf(source: String, requestedMimeType: String?): ByteArray {
        // The raw length is checked before trimming or regex work, so oversized input is rejected
        // without processing it.
        if (source.length > MAX_BASE64_CHARACTERS) throw PdfDownloadFailure("")
        val trimmed = source.trim()
        val dataMimeType: String?
        val encodedPayload: String
        if (trimmed.startsWith("data:", ignoreCase = true)) {
            val comma = trimmed.indexOf(',')
            // For a data URL, the metadata is the text between "data:" and the first comma. A
            // comma at index 5 or earlier, or no comma at all, throws invalidBase64.
            val metadata = if (comma > 5) trimmed.substring(5, comma) else null ?: throw
                PdfDownloadFailure("invalidBase64")
            val parts = metadata.split(*charArrayOf())
            // The first metadata part is taken as the MIME type, and some later part must equal
            // base64 in any case.
            if (parts.drop(1).none { it.equals("base64", ignoreCase = true) }) {
                throw PdfDownloadFailure("invalidBase64")
            }
            dataMimeType = normalizedMimeType(parts.firstOrNull())
                ?: throw PdfDownloadFailure("unsupportedType")
            encodedPayload = trimmed.substring(comma + 1)
        } else {
            dataMimeType = null
            encodedPayload = trimmed
        }
        // A MIME type given inside the data URL takes precedence over the requested one, and at
        // least one of the two must be present.
        val effectiveMimeType = dataMimeType
            ?: requestedMimeType
            ?: throw PdfDownloadFailure("missingMimeType")
        if (effectiveMimeType != PDF_MIME_TYPE) throw PdfDownloadFailure("unsupportedType")
        // Two declared types that disagree are rejected even when one of them is PDF.
        if (dataMimeType != null && requestedMimeType != null && dataMimeType != requestedMimeType) {
            throw PdfDownloadFailure("mimeTypeMismatch")
        }

        val compactBase64 = encodedPayload.replace(Regex(""), "")
        if (
            compactBase64.isEmpty() ||
            compactBase64.length > MAX_BASE64_CHARACTERS ||
            !compactBase64.matches(Regex(""))
        ) {
            throw PdfDownloadFailure(
                if (compactBase64.length > MAX_BASE64_CHARACTERS) "" else "invalidBase64"
            )
        }
        val bytes = try {
            Base64.getDecoder().decode(compactBase64)
        } catch (_: Throwable) {
            throw PdfDownloadFailure("invalidBase64")
        }
        // The decoded array is checked for emptiness, size and leading bytes, so callers can write
        // it without checking again.
        if (bytes.isEmpty()) throw PdfDownloadFailure("emptyFile")
        if (bytes.size > MAX_BASE64_BYTES) throw PdfDownloadFailure("")
        if (bytes.size < PDF_HEADER.size || !bytes.copyOfRange(0, PDF_HEADER.size).contentEquals(PDF_HEADER)) {
            throw PdfDownloadFailure("invalidPdf")
        }
        return bytes
    }

    private fun writePdfBytes(output: OutputStream, bytes: ByteArray): Long {
        try {
            output.write(bytes)
        } catch (error: Throwable) {
            throw storageFailure(stage = "write", error = error)
        }
        return bytes.size.toLong()
    }

    fun normalizedMimeType(value: String?): String? {
        value ?: return null
        // Trimming, lowercasing and dropping parameters turns "Application/PDF; charset=x" into
        // "application/pdf", which is then kept only if it matches the type pattern and otherwise
        // becomes null.
        return value.trim().lowercase(Locale.ROOT).substringBefore(';')
            .takeIf { it.matches(Regex("")) }
    }

    private fun saveStream(
        context: Context,
        requestedFileName: String?,
        maxBytes: Long,
        writer: (OutputStream) -> Long
    ): SavedPdf {
        val fileName = sanitizedPdfFileName(requestedFileName.orEmpty())
        val resolver = context.contentResolver
        // IS_PENDING = 1 keeps the new entry hidden from other apps until the update below clears
        // it.
        val metadata = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, PDF_MIME_TYPE)
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = try {
            resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), metadata)
        } catch (error: Throwable) {
            throw storageFailure(stage = "insert", error = error)
        } ?: throw PdfDownloadFailure("storageUnavailable", "insert")
        return try {
            val byteCount = try {
                resolver.openOutputStream(uri, "")?.use { output -> writer(output) }
                    ?: throw PdfDownloadFailure("storageUnavailable", "open")
            } catch (error: PdfDownloadFailure) {
                // A PdfDownloadFailure from the writer is rethrown unchanged, so its specific
                // code, such as fileTooLarge or invalidPdf, is not replaced by storageUnavailable.
                throw error
            } catch (error: Throwable) {
                throw storageFailure(stage = "write", error = error)
            }
            if (byteCount <= 0L) throw PdfDownloadFailure("emptyFile")
            if (byteCount > maxBytes) throw PdfDownloadFailure("fileTooLarge")
            val publicationMetadata = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            val updatedRows = try {
                resolver.update(uri, publicationMetadata, null, null)
            } catch (error: Throwable) {
                throw storageFailure(stage = "publish", error = error)
            }
            // Publishing counts as done only when exactly one row was updated. Any other count is
            // treated as failure, and the entry is deleted.
            if (updatedRows != 1) {
                throw PdfDownloadFailure("storageUnavailable", "publish")
            }
            SavedPdf(fileName, byteCount)
        } catch (error: Throwable) {
            // runCatching keeps a failed delete from replacing the original error, which is
            // rethrown below.
            runCatching { resolver.delete(uri, null, null) }
            if (error is PdfDownloadFailure) throw error
            throw storageFailure(stage = "write", error = error)
        }
    }

    private fun saveToUri(
        context: Context,
        destinationUri: Uri,
        fileName: String,
        maxBytes: Long,
        writer: (OutputStream) -> Long
    ): SavedPdf {
        val resolver = context.contentResolver
        return try {
            val byteCount = try {
                resolver.openOutputStream(destinationUri, "")?.use(writer)
                    ?: throw PdfDownloadFailure("storageUnavailable", "documentOpen")
            } catch (error: PdfDownloadFailure) {
                throw error
            } catch (error: Throwable) {
                throw storageFailure(stage = "documentWrite", error = error)
            }
            if (byteCount <= 0L) throw PdfDownloadFailure("emptyFile")
            if (byteCount > maxBytes) throw PdfDownloadFailure("fileTooLarge")
            SavedPdf(fileName, byteCount)
        } catch (error: Throwable) {
            // On failure the caller's destination document itself is deleted, not just truncated.
            runCatching { resolver.delete(destinationUri, null, null) }
            if (error is PdfDownloadFailure) throw error
            throw storageFailure(stage = "documentWrite", error = error)
        }
    }

    /**
     * Only the stage and the exception class name are logged. The exception message and the URL
     * are left out of the log.
     */
    private fun storageFailure(stage: String, error: Throwable): PdfDownloadFailure {
        Log.e(TAG, "PDF save failed at $stage (${error.javaClass.simpleName})")
        return PdfDownloadFailure("storageUnavailable", stage)
    }

    fun sanitizedPdfFileName(value: String): String {
        // Only text after the last forward slash or backslash is kept, so "a/b\\c.pdf" becomes
        // "c.pdf".
        val baseName = value.substringAfterLast('/').substringAfterLast('\\')
        val safeBase = baseName
            .replace(Regex(""), "_")
            .trim()
            .trimStart(*charArrayOf())
            .take(116)
            .ifBlank { "document" }
        // A cleaned base of "report.txt" becomes "report.pdf". A base with no dot, such as
        // "notes", is kept whole and becomes "notes.pdf", and "x.PDF" is kept as is.
        return if (safeBase.endsWith(".pdf", ignoreCase = true)) safeBase
        else "${safeBase.substringBeforeLast('.', safeBase)}.pdf"
    }
}
