/*
 * Parses raw JSON into an EdgeModelManifest, or throws on the first rule it breaks: require
 * failures raise IllegalArgumentException and checkNotNull failures raise IllegalStateException.
 * parse checks the top-level schema and runtime block, then hands each model entry to parseModel.
 * parseModel checks token, RAM and file limits before it builds an EdgeModelDefinition.
 * requiredIdentifier and requiredString enforce the string shape rules throughout. The object
 * keeps no state, so calls are independent.
 */
package com.telretor.battery.app.driver

import org.json.JSONObject

object EdgeModelManifestParser {
    const val SCHEMA_VERSION: Int = 1
    const val SUPPORTED_RUNTIME_VERSION: String = "3.5.0"

    fun parse(rawJson: String, manifestUrl: String? = null): EdgeModelManifest {
        // Malformed JSON makes this constructor throw JSONException before any field check runs.
        val root = JSONObject(rawJson)
        // optInt gives 0 for a missing or non-numeric key, so a manifest without schemaVersion
        // fails the check below.
        val schemaVersion = root.optInt("schemaVersion")
        require(schemaVersion == SCHEMA_VERSION) { "Unsupported model manifest schema" }
        val manifestVersion = requiredIdentifier(root, "manifestVersion")
        // A missing or non-object runtime gives null here, which checkNotNull turns into
        // IllegalStateException.
        val runtime = checkNotNull(root.optJSONObject("runtime")) { "Model manifest has no runtime" }
        require(runtime.optString("name") == "mnn") { "Unsupported model runtime" }
        val runtimeVersion = requiredIdentifier(runtime, "version")
        // The match is an exact string compare: "3.5.0" passes, but "3.5" does not.
        require(runtimeVersion == SUPPORTED_RUNTIME_VERSION) {
            "Unsupported MNN runtime version: $runtimeVersion"
        }
        // A missing abiVersion reads as 0 and is rejected.
        require(runtime.optInt("abiVersion") == 1) {
            "Unsupported edge ABI version"
        }
        val modelsJson = checkNotNull(root.optJSONArray("models")) { "Model manifest has no models" }
        // An empty array is rejected, and so is any count above 16.
        require(modelsJson.length() in 1..16) { "Model manifest has an invalid model count" }
        // Entries are parsed in array order, and the first invalid entry aborts the whole parse.
        val models = (0 until modelsJson.length()).map { index ->
            parseModel(
                json = checkNotNull(modelsJson.optJSONObject(index)) { "Invalid model entry" },
                runtimeVersion = runtimeVersion,
                manifestUrl = manifestUrl
            )
        }
        // Ids are compared case-sensitively, so "a" and "A" are both allowed.
        require(models.map(EdgeModelDefinition::id).distinct().size == models.size) { "Duplicate model id" }
        return EdgeModelManifest(
            schemaVersion = schemaVersion,
            manifestVersion = manifestVersion,
            runtimeVersion = runtimeVersion,
            models = models
        )
    }

    private fun parseModel(
        json: JSONObject,
        runtimeVersion: String,
        manifestUrl: String?
    ): EdgeModelDefinition {
        val id = requiredIdentifier(json, "id")
        val tier = requiredIdentifier(json, "tier")
        require(tier in setOf("lite", "quality"))
        val version = requiredIdentifier(json, "modelVersion")
        val modelRuntime = requiredIdentifier(json, "runtimeVersion")
        // The manifest runtime has already passed the supported-version check, so every model has
        // to name that same version.
        require(modelRuntime == runtimeVersion) {
            "Model $id runtimeVersion does not match manifest runtime"
        }
        val contextTokens = json.optInt("contextTokens")
        require(contextTokens in 512..131_072)
        val maxOutputTokens = json.optInt("maxOutputTokens")
        // Output may not exceed context: with contextTokens 4096, maxOutputTokens can range from 1
        // to 4096.
        require(maxOutputTokens in 1..contextTokens)
        val minRamMb = json.optInt("minRamMb")
        // Stated in megabytes, this allows 4096 through 65536.
        require(minRamMb in 4 * 1024..64 * 1024)
        val filesJson = checkNotNull(json.optJSONArray("files")) { "Model $id has no files" }
        require(filesJson.length() in 1..64) { "Model $id has an invalid file count" }
        val files = (0 until filesJson.length()).map { index ->
            val item = checkNotNull(filesJson.optJSONObject(index)) { "Invalid model file" }
            val path = requiredString(item, "path", 1_024)
            require(isSafeRelativePath(path)) { "Unsafe model file path" }
            val url = requiredString(item, "url", 2_048)
            EdgeAssetUrlPolicy.requireAllowed(url)
            // This mirror check only runs when a manifestUrl is given, and it is skipped for null.
            manifestUrl?.let { base ->
                require(EdgeAssetUrlPolicy.isConfigMirrorFile(base, url)) {
                    "Model files must be served by the configuration-service mirror"
                }
            }
            val size = item.optLong("sizeBytes")
            // Allows 1 byte up to 16 GiB (17,179,869,184 bytes), and a missing size reads as 0 and
            // fails.
            require(size in 1..(16L * 1024L * 1024L * 1024L))
            // The value is lowercased before the hex check, so uppercase digests are accepted and
            // stored lowercase.
            val sha256 = requiredIdentifier(item, "sha256").lowercase()
            require(sha256.matches(Regex("[a-f0-9]{64}"))) { "Invalid SHA-256" }
            EdgeModelFile(path, url, size, sha256)
        }
        require(files.isNotEmpty()) { "Model $id has no files" }
        // Paths are compared as exact strings, so "a/b" and "a\b" count as different paths.
        require(files.map(EdgeModelFile::path).distinct().size == files.size) {
            "Duplicate model file path"
        }
        val model = EdgeModelDefinition(
            id = id,
            tier = tier,
            modelVersion = version,
            runtimeVersion = modelRuntime,
            contextTokens = contextTokens,
            maxOutputTokens = maxOutputTokens,
            minRamMb = minRamMb,
            files = files
        )
        // The declared total must equal the total that EdgeModelDefinition derives from the parsed
        // files.
        require(json.optLong("totalSizeBytes") == model.totalSizeBytes) {
            "Model $id total size does not match its files"
        }
        return model
    }

    private fun requiredIdentifier(json: JSONObject, name: String): String {
        val value = requiredString(json, name, 200)
        // The value must start with a letter or digit, followed by letters, digits, dots,
        // underscores or hyphens: "3.5.0" passes, and "-x" fails.
        require(value.matches(Regex("[A-Za-z0-9][A-Za-z0-9._-]*"))) { "Missing or invalid $name" }
        return value
    }

    private fun requiredString(json: JSONObject, name: String, maximumLength: Int): String {
        val value = json.optString(name)
        // This rejects missing values (optString gives an empty string), blank values, values with
        // leading or trailing whitespace, and values over the limit.
        require(value.isNotBlank() && value == value.trim() && value.length <= maximumLength) {
            "Missing or invalid $name"
        }
        return value
    }

    // Rejects absolute paths, NUL bytes and blank, "." or ".." segments.
    internal fun isSafeRelativePath(path: String): Boolean {
        if (path.startsWith('/') || path.startsWith('\\') || path.contains('\u0000')) return false
        // Splitting on both separators also catches backslash traversal such as "a\..\b" and the
        // empty segment from "a//b" or a trailing slash.
        return path.split('/', '\\').none { segment ->
            segment.isBlank() || segment == "." || segment == ".."
        }
    }
}
