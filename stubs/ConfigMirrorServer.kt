// Stand-in for the configuration service's mirror, over HTTPS on this machine (StubTls). It serves
// the files a test puts under root at /driver-models/<path>, and computes from them the voice model
// manifest (every root/voice/<id>/<version>/), the edge model manifest (the models published here,
// files from root/models/<id>/<version>/) and the knowledge pack manifest. It answers Range requests
// with 206, redirects the paths a test names, and records the device reports posted to it.
package com.telretor.battery.app.driver.stubs

import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ConfigMirrorServer(private val root: File) : Closeable {
    /** Path to Location: the mirror answers these paths with 302. */
    val redirects = ConcurrentHashMap<String, String>()

    /** Paths whose bytes are altered in transit, keeping their length. */
    val tampered: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val edgeModels = ConcurrentHashMap<String, JSONObject>()
    @Volatile private var knowledgePack: JSONObject? = null

    private val server = MockWebServer().apply {
        useHttps(StubTls.serverCertificates.sslSocketFactory())
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request.also(requests::add))
        }
        start()
    }

    val reports: List<JSONObject>
        get() = requests.filter { it.method == "POST" && it.url.encodedPath == REPORT_PATH }
            .map { JSONObject(it.body!!.utf8()) }

    fun url(path: String): String = server.url(path).toString()

    /**
     * Lists root/models/<id>/<version>/ in the edge manifest in place of the id's earlier version, as
     * a lite model with the catalogue's usual limits (which files cannot tell).
     */
    fun publishEdgeModel(id: String, version: String) {
        edgeModels[id] = JSONObject(mapOf("id" to id, "modelVersion" to version, "tier" to "lite", "minRamMb" to 4096,
            "runtimeVersion" to RUNTIME_VERSION, "contextTokens" to 4096, "maxOutputTokens" to 256))
    }

    /** The knowledge pack manifest names the one file in root/models/<id>/<version>/. */
    fun publishKnowledgePack(id: String, version: String, locale: String) {
        knowledgePack = JSONObject(mapOf("schemaVersion" to 1, "id" to id, "version" to version, "locale" to locale))
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        redirects[path]?.let { return MockResponse.Builder().code(302).setHeader("Location", it).build() }
        if (request.method == "POST" && path == REPORT_PATH) return MockResponse.Builder().code(204).build()
        if (request.method != "GET") return MockResponse.Builder().code(405).build()
        return when (path) {
            VOICE_MANIFEST -> json(JSONObject(mapOf("schemaVersion" to 1, "models" to JSONArray(voiceModels()))))
            EDGE_MANIFEST -> json(edgeManifest())
            KNOWLEDGE_MANIFEST -> knowledgePack?.let { pack ->
                val file = files(File(root, "models/${pack.getString("id")}/${pack.getString("version")}")).single()
                json(JSONObject(pack.toString()).put("file", file))
            } ?: MockResponse.Builder().code(404).build()
            else -> serveFile(request)
        }
    }

    private fun voiceModels(): List<JSONObject> =
        File(root, "voice").listFiles().orEmpty().flatMap { it.listFiles().orEmpty().toList() }.sorted().map { dir ->
            val files = files(dir).onEach { file ->
                val name = file.getString("path")
                file.put("role", if (name.endsWith(".onnx")) "model" else name.substringBefore('.'))
            }
            JSONObject(mapOf("id" to dir.parentFile!!.name, "modelVersion" to dir.name, "files" to JSONArray(files)))
        }

    private fun edgeManifest(): JSONObject {
        val models = edgeModels.values.sortedBy { it.getString("id") }.map { published ->
            val files = files(File(root, "models/${published.getString("id")}/${published.getString("modelVersion")}"))
            JSONObject(published.toString()).put("files", JSONArray(files))
                .put("totalSizeBytes", files.sumOf { it.getLong("sizeBytes") })
        }
        val version = sha256(models.toString().toByteArray()).take(16)
        return JSONObject(mapOf("schemaVersion" to 1, "manifestVersion" to version, "models" to JSONArray(models),
            "runtime" to JSONObject(mapOf("name" to "mnn", "version" to RUNTIME_VERSION, "abiVersion" to 1))))
    }

    /** Every file under dir: its path there, its URL on this mirror, size and SHA-256. */
    private fun files(dir: File): List<JSONObject> =
        dir.walk().filter { it.isFile }.sortedBy { it.path }.map { file ->
            JSONObject(mapOf("path" to file.relativeTo(dir).invariantSeparatorsPath,
                "url" to url("/driver-models/" + file.relativeTo(root).invariantSeparatorsPath),
                "sizeBytes" to file.length(), "sha256" to sha256(file.readBytes())))
        }.toList()

    private fun serveFile(request: RecordedRequest): MockResponse {
        val segments = request.url.pathSegments
        val file = File(root, segments.drop(1).joinToString("/"))
        if (segments.first() != "driver-models" || ".." in segments || !file.isFile) {
            return MockResponse.Builder().code(404).build()
        }
        val bytes = file.readBytes()
        if (request.url.encodedPath in tampered) bytes[0] = (bytes[0].toInt() xor 1).toByte()
        val range = request.headers["Range"]?.let { RANGE.matchEntire(it) }
            ?: return MockResponse.Builder().code(200).body(Buffer().write(bytes)).build()
        val start = range.groupValues[1].toInt()
        val end = range.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        if (start > end) {
            return MockResponse.Builder().code(416).setHeader("Content-Range", "bytes */${bytes.size}").build()
        }
        return MockResponse.Builder().code(206).setHeader("Content-Range", "bytes $start-$end/${bytes.size}")
            .body(Buffer().write(bytes, start, end - start + 1)).build()
    }

    private fun json(value: JSONObject) =
        MockResponse.Builder().code(200).setHeader("Content-Type", "application/json").body(value.toString()).build()

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    override fun close() = server.close()

    companion object {
        const val VOICE_MANIFEST = "/driver-models/voice-model-manifest.json"
        const val EDGE_MANIFEST = "/driver-models/edge-model-manifest.json"
        const val KNOWLEDGE_MANIFEST = "/driver-models/knowledge-pack-manifest.json"
        private const val REPORT_PATH = "/api/model-devices/report"
        private const val RUNTIME_VERSION = "3.5.0"
        private val RANGE = Regex("bytes=(\\d+)-(\\d*)")
    }
}
