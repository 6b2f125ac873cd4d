/*
 * Finds a voice model's current install under a per-model directory and reads its manifest.json.
 * It builds a SherpaSecondPassModel only after every listed file passes path, size and SHA-256
 * checks. resolve builds the directory path and hands off to resolveDirectory. installedVersion
 * repeats just the manifest header checks, so it can report the revision without hashing any file.
 * A missing manifest gives null, while a malformed or mismatched manifest throws, so callers can
 * tell "not installed" apart from "installed but invalid".
 */
package com.telretor.battery.app.driver

import java.io.File
import java.security.MessageDigest

import org.json.JSONObject

object SherpaSecondPassModelStore {
    const val ROOT_DIRECTORY = "sherpa_voice_models"
    private const val CURRENT_DIRECTORY = "current"
    private const val MANIFEST_FILE = "manifest.json"

    fun resolve(root: File, expectedModelId: String): SherpaSecondPassModel? =
        resolveDirectory(
            current = File(File(root, VoiceModelManager.safeName(expectedModelId)), CURRENT_DIRECTORY),
            expectedModelId = expectedModelId,
        )

    /**
     * Reads only schemaVersion, modelId and modelVersion, so it can report a version even when the
     * listed files are absent or corrupt.
     */
    fun installedVersion(root: File, expectedModelId: String): String? {
        val directory = File(File(root, VoiceModelManager.safeName(expectedModelId)), CURRENT_DIRECTORY)
        val manifestFile = File(directory, MANIFEST_FILE)
        if (!manifestFile.isFile) return null
        val manifest = JSONObject(manifestFile.readText())
        require(manifest.optInt("schemaVersion", -1) == 1) {
            "Unsupported voice model manifest schema"
        }
        require(manifest.getString("modelId").trim() == expectedModelId) {
            "Voice model id mismatch"
        }
        val version = manifest.getString("modelVersion").trim()
        // The version must be exactly 40 hex characters of either case; a value such as "main" or
        // a 7-character prefix throws.
        require(version.matches(Regex("^[A-Fa-f0-9]{40}$"))) {
            "Voice model version must be an immutable revision"
        }
        return version
    }

    fun resolveDirectory(current: File, expectedModelId: String): SherpaSecondPassModel? {
        val manifestFile = File(current, MANIFEST_FILE)
        if (!manifestFile.isFile) return null
        val manifest = JSONObject(manifestFile.readText())
        require(manifest.optInt("schemaVersion", -1) == 1) {
            "Unsupported voice model manifest schema"
        }
        val modelId = manifest.getString("modelId").trim()
        require(modelId == expectedModelId) { "Voice model id mismatch" }
        val version = manifest.getString("modelVersion").trim()
        require(version.matches(Regex("^[A-Fa-f0-9]{40}$"))) {
            "Voice model version must be an immutable revision"
        }

        val files = manifest.getJSONArray("files")
        var modelFile: File? = null
        var tokensFile: File? = null
        // Every entry is verified, including roles other than model and tokens, which are checked
        // and then ignored; a repeated role keeps the last entry's file.
        for (index in 0 until files.length()) {
            val entry = files.getJSONObject(index)
            val role = entry.getString("role")
            val relativePath = entry.getString("path")
            val file = checkedFile(current, relativePath)
            val expectedSize = entry.getLong("sizeBytes")
            val expectedSha256 = entry.getString("sha256").lowercase()
            // Size is compared before hashing, so a truncated or missing file fails without being
            // read in full.
            require(expectedSize > 0 && file.isFile && file.length() == expectedSize) {
                "Voice model file size mismatch for $role"
            }
            require(expectedSha256.matches(Regex("[0-9a-f]{64}"))) {
                "Invalid SHA-256 for $role"
            }
            require(file.sha256() == expectedSha256) { "Voice model checksum mismatch for $role" }
            when (role) {
                "model" -> modelFile = file
                "tokens" -> tokensFile = file
            }
        }
        // An empty files array, or one lacking either role, throws here rather than returning a
        // partial model.
        return SherpaSecondPassModel(
            id = modelId,
            version = version,
            modelFile = requireNotNull(modelFile) { "Voice model manifest is missing model role" },
            tokensFile = requireNotNull(tokensFile) { "Voice model manifest is missing tokens role" },
        )
    }

    private fun checkedFile(directory: File, relativePath: String): File {
        require(relativePath.isNotBlank() && !File(relativePath).isAbsolute) {
            "Invalid voice model path"
        }
        // Canonical paths resolve ".." and symlinks, and Path.startsWith compares whole name
        // components, so "../x" and a sibling such as "current2" are both rejected.
        val root = directory.canonicalFile.toPath()
        val candidate = File(directory, relativePath).canonicalFile
        require(candidate.toPath().startsWith(root)) {
            "Voice model path escapes its directory"
        }
        return candidate
    }

    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Each signed byte becomes two lowercase hex digits, giving the 64-character form that the
        // lowercased manifest hash is compared against.
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
