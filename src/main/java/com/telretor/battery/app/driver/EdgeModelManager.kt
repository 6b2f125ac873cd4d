/*
 * Decides whether a device has enough memory for an edge model, and holds helpers shared by the
 * edge download code. These are a size-capped text fetch used for both model and knowledge
 * manifests, name cleaning through VoiceModelManager, and readable byte sizes.
 */
package com.telretor.battery.app.driver

import android.app.ActivityManager
import android.content.Context
import java.util.Locale

class EdgeModelManager(context: Context) {
    private val appContext = context.applicationContext

    /** Blocks a model whose minRamMb is more than the device's total memory. */
    fun deviceGate(definition: EdgeModelDefinition): EdgeModelDeviceGate {
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
        // totalMem is in bytes and integer division rounds down: 4,000,000,000 bytes gives 3814
        // MB, so a model with minRamMb 4096 is blocked.
        val totalRamMb = memoryInfo.totalMem / (1024L * 1024L)
        return if (totalRamMb < definition.minRamMb) {
            EdgeModelDeviceGate.Blocked("设备内存不足：需要 ${definition.minRamMb} MB，本机 $totalRamMb MB")
        } else {
            EdgeModelDeviceGate.Eligible
        }
    }

    companion object {
        internal const val CONNECT_TIMEOUT_MS = 15_000
        internal const val READ_TIMEOUT_MS = 30_000
        private const val MAX_MANIFEST_BYTES = 1024 * 1024

        /** Fetches and parses the edge model manifest; throws on HTTP, size or parse failures. */
        fun fetchManifestBlocking(url: String): EdgeModelManifest =
            EdgeModelManifestParser.parse(fetchTextBlocking(url), url)

        internal fun fetchTextBlocking(url: String): String {
            val connection = EdgeAssetHttp.openGet(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS)
            try {
                val status = connection.responseCode
                check(status == 200) { "清单下载失败（HTTP $status）" }
                // Reads at most one byte past the cap, so a body of exactly 1 MiB passes and a
                // larger one is caught without reading all of it.
                val bytes = connection.inputStream.use { it.readNBytes(MAX_MANIFEST_BYTES + 1) }
                require(bytes.size <= MAX_MANIFEST_BYTES) { "清单过大" }
                return String(bytes, Charsets.UTF_8)
            } finally {
                connection.disconnect()
            }
        }

        fun safeName(value: String): String = VoiceModelManager.safeName(value)

        /** 1024-based units with one decimal above bytes, e.g. 1.5 GB. */
        fun formatBytes(bytes: Long): String {
            val units = listOf("KB", "MB", "GB", "TB")
            if (bytes < 1024L) return "$bytes B"
            var value = bytes.toDouble() / 1024.0
            var unit = 0
            // For example, 1,610,612,736 bytes becomes 1,572,864 KB, then 1536 MB, then 1.5 GB;
            // the loop stops at TB, so larger values stay in TB.
            while (value >= 1024.0 && unit < units.lastIndex) {
                value /= 1024.0
                unit++
            }
            return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
        }
    }
}
