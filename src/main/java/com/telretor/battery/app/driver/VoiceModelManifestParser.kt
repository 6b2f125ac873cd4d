/*
 * Validates voice model manifest JSON into a VoiceModelManifest. parse checks the schema version
 * and that models is a non-empty array of objects, then parseModel checks each entry's id,
 * revision and files and picks its two entrypoint paths. Every check is a require, so the first
 * failing field ends the whole parse.
 */
package com.telretor.battery.app.driver

import org.json.JSONObject

/**
 * Parses the configuration service's voice model manifest. Malformed JSON throws JSONException and
 * failed checks throw IllegalArgumentException; an empty model list says "manifest is empty",
 * which VoiceModelDownloadWorker treats as not published yet. Duplicate model ids are kept: the
 * worker treats them like a missing model.
 */
object VoiceModelManifestParser {
    const val SCHEMA_VERSION: Int = 1
    /**
     * Exactly 40 hex characters in either case, so a name like "main" or "v1" fails.
     */
    private val VERSION_PATTERN = Regex("^[A-Fa-f0-9]{40}$")
    /**
     * The pattern is not anchored, but matches() needs the whole string to match, so only exactly
     * 64 lowercase hex characters pass.
     */
    private val SHA256_PATTERN = Regex("[a-f0-9]{64}")

    fun parse(rawJson: String, manifestUrl: String): VoiceModelManifest {
        val root = JSONObject(rawJson)
        require(root.optInt("schemaVersion") == SCHEMA_VERSION) { "Unsupported voice model manifest schema" }
        val modelsJson = root.optJSONArray("models")
        // optJSONArray gives null for a missing key or a non-array value, so both fail with the
        // empty-manifest message.
        require(modelsJson != null && modelsJson.length() > 0) { "Voice model manifest is empty" }
        val models = (0 until modelsJson.length()).map { index ->
            parseModel(requireNotNull(modelsJson.optJSONObject(index)) { "Invalid voice model entry" }, manifestUrl)
        }
        return VoiceModelManifest(models)
    }

    private fun parseModel(json: JSONObject, manifestUrl: String): VoiceModelDefinition {
        // optString gives "" for a missing id, so absence and whitespace-only text fail the same
        // check.
        val id = json.optString("id").trim()
        require(id.isNotEmpty()) { "Missing voice model id" }
        val version = json.optString("modelVersion").trim()
        require(version.matches(VERSION_PATTERN)) { "Voice model version must be an immutable revision" }
        val filesJson = json.optJSONArray("files")
        require(filesJson != null && filesJson.length() > 0) { "Voice model $id has no files" }
        val files = (0 until filesJson.length()).map { index ->
            val item = requireNotNull(filesJson.optJSONObject(index)) { "Invalid voice model file" }
            val role = item.optString("role").trim()
            val path = item.optString("path").trim()
            require(role.isNotEmpty()) { "Missing voice model file role" }
            require(EdgeModelManifestParser.isSafeRelativePath(path)) {
                "Unsafe voice model file path"
            }
            val url = item.optString("url").trim()
            require(VoiceAssetUrlPolicy.isConfigMirrorFile(manifestUrl, url)) {
                "Voice model files must be served by the configuration-service mirror"
            }
            // optLong gives 0 for a missing or non-numeric value, which the positive check
            // rejects.
            val size = item.optLong("sizeBytes")
            require(size > 0) { "Invalid voice model file size" }
            // Lowercased, because the worker compares with a lowercase digest.
            val sha256 = item.optString("sha256").trim().lowercase()
            require(sha256.matches(SHA256_PATTERN)) { "Invalid SHA-256" }
            VoiceModelFile(role = role, path = path, url = url, sizeBytes = size, sha256 = sha256)
        }
        require(files.map(VoiceModelFile::path).distinct().size == files.size) { "Duplicate voice model file path" }
        // lastOrNull makes the later file win when roles repeat: files with roles model, model and
        // tokens give the second model file's path as entrypointModel.
        fun entrypoint(role: String) =
            requireNotNull(files.lastOrNull { it.role == role }) { "Voice model $id is missing $role role" }.path
        return VoiceModelDefinition(
            id = id,
            modelVersion = version,
            entrypointModel = entrypoint("model"),
            entrypointTokens = entrypoint("tokens"),
            files = files
        )
    }
}
