package com.telretor.battery.app.driver

import java.util.concurrent.ConcurrentHashMap

/** One lock object per model id, version and clear generation, shared by every worker. */
internal object EdgeModelDownloadLocks {
    private val locks = ConcurrentHashMap<String, Any>()

    fun forModel(id: String, version: String, generation: Long): Any =
        locks.computeIfAbsent("$id\u0000$version\u0000$generation") { Any() }
}
