/*
 * Checks that the edge and voice model manifest parsers turn valid JSON into model lists and throw
 * IllegalArgumentException for manifests that break a rule. Each builder yields one valid manifest
 * whose file URLs sit on the same mirror as the manifest URL passed to parse. Every refusal case
 * changes one part of that valid baseline, so a failure points at one rule. File URLs on another
 * host, over plain http, or with paths that climb out through ".." are among the refusals.
 */
package com.telretor.battery.app.driver

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ManifestParserTest {
    private val mirror = "https://mirror.test"
    private val edgeUrl = "$mirror/driver-models/edge-model-manifest.json"
    private val voiceUrl = "$mirror/driver-models/voice-model-manifest.json"
    /**
     * Sixty-four uppercase hex characters, the length of a SHA-256 hex digest; the parser is
     * expected to hand it back lowercased.
     */
    private val hash = "AB".repeat(32)

    /**
     * By default the URL places the file under the mirror's models directory; passing url lets a
     * case point somewhere else.
     */
    private fun edgeFile(path: String, size: Long, url: String = "$mirror/driver-models/models/$path") =
        JSONObject(mapOf("path" to path, "url" to url, "sizeBytes" to size, "sha256" to hash))

    /**
     * The model lambda runs on the single model object after its defaults are set, so a put
     * replaces a default. The defaults agree with each other: files of 10 and 90 bytes sum to
     * totalSizeBytes 100, and runtimeVersion equals runtime.version 3.5.0.
     */
    private fun edgeManifest(model: JSONObject.() -> Unit = {}) = JSONObject(
        mapOf(
            "schemaVersion" to 1,
            "manifestVersion" to "2026.12",
            "runtime" to JSONObject(mapOf("name" to "mnn", "version" to "3.5.0", "abiVersion" to 1)),
            "models" to JSONArray().put(
                JSONObject(
                    mapOf(
                        "id" to "qwen-lite", "tier" to "lite", "modelVersion" to "v1", "runtimeVersion" to "3.5.0",
                        "contextTokens" to 4096, "maxOutputTokens" to 256, "minRamMb" to 6144,
                        "files" to JSONArray().put(edgeFile("config.json", 10)).put(edgeFile("weights/llm.mnn", 90)),
                        "totalSizeBytes" to 100
                    )
                ).apply(model)
            )
        )
    ).toString()

    @Test
    fun edgeManifestParsesAndLowercasesHashes() {
        // single() also asserts that exactly one model came out of the manifest.
        val model = EdgeModelManifestParser.parse(edgeManifest(), edgeUrl).models.single()
        assertEquals(listOf("config.json", "weights/llm.mnn"), model.files.map { it.path })
        assertEquals(100L, model.totalSizeBytes)
        assertEquals("ab".repeat(32), model.files[0].sha256)
    }

    @Test
    fun edgeManifestRefusesBrokenRules() {
        // One broken rule per case: an unknown tier, a total of 99 against the 100 the files add
        // up to, maxOutputTokens 5000 above the 4096 contextTokens, minRamMb lowered from 6144 to
        // 2048, runtimeVersion 3.4.0 against runtime 3.5.0, a ".." path, two files sharing one
        // path, and a plain http file URL.
        val broken = listOf<JSONObject.() -> Unit>(
            { put("tier", "huge") },
            { put("totalSizeBytes", 99) },
            { put("maxOutputTokens", 5000) },
            { put("minRamMb", 2048) },
            { put("runtimeVersion", "3.4.0") },
            { put("files", JSONArray().put(edgeFile("../escape", 100))) },
            { put("files", JSONArray().put(edgeFile("a", 50)).put(edgeFile("a", 50))) },
            { put("files", JSONArray().put(edgeFile("a", 100, "http://mirror.test/driver-models/models/a"))) },
        )
        broken.forEach { change ->
            assertThrows(IllegalArgumentException::class.java) { EdgeModelManifestParser.parse(edgeManifest(change), edgeUrl) }
        }
        // An empty models list and a schemaVersion of 2 are refused as well.
        val noModels = JSONObject(edgeManifest()).put("models", JSONArray()).toString()
        assertThrows(IllegalArgumentException::class.java) { EdgeModelManifestParser.parse(noModels, edgeUrl) }
        val oldSchema = JSONObject(edgeManifest()).put("schemaVersion", 2).toString()
        assertThrows(IllegalArgumentException::class.java) { EdgeModelManifestParser.parse(oldSchema, edgeUrl) }
    }

    /**
     * Every voice file is 5 bytes, so a two-file model totals 10.
     */
    private fun voiceFile(role: String, path: String, url: String = "$mirror/driver-models/voice/$path") =
        JSONObject(mapOf("role" to role, "path" to path, "url" to url, "sizeBytes" to 5, "sha256" to hash))

    private fun voiceManifest(vararg files: JSONObject) = JSONObject(
        mapOf(
            "schemaVersion" to 1,
            "models" to JSONArray().put(
                JSONObject(mapOf("id" to "paraformer", "modelVersion" to "a".repeat(40), "files" to JSONArray(files.toList())))
            )
        )
    ).toString()

    @Test
    fun voiceManifestParsesEntrypointsFromRoles() {
        val model = VoiceModelManifestParser.parse(
            voiceManifest(voiceFile("model", "model.int8.onnx"), voiceFile("tokens", "tokens.txt")), voiceUrl
        ).models.single()
        // The entrypoints come from the "model" and "tokens" roles.
        assertEquals("model.int8.onnx", model.entrypointModel)
        assertEquals("tokens.txt", model.entrypointTokens)
        assertEquals(10L, model.totalSizeBytes)
    }

    @Test
    fun voiceManifestRefusals() {
        val empty = JSONObject(mapOf("schemaVersion" to 1, "models" to JSONArray())).toString()
        val error = assertThrows(IllegalArgumentException::class.java) { VoiceModelManifestParser.parse(empty, voiceUrl) }
        // An empty models list fails with its own message, not just any IllegalArgumentException.
        assertTrue(error.message!!.contains("manifest is empty"))
        // Refused in turn: a model with no tokens file, a tokens URL on another host, and a tokens
        // path that climbs out with "..".
        listOf(
            voiceManifest(voiceFile("model", "model.int8.onnx")),
            voiceManifest(voiceFile("model", "m"), voiceFile("tokens", "t", "https://other.test/driver-models/voice/t")),
            voiceManifest(voiceFile("model", "m"), voiceFile("tokens", "../t")),
        ).forEach { raw ->
            assertThrows(IllegalArgumentException::class.java) { VoiceModelManifestParser.parse(raw, voiceUrl) }
        }
    }
}
