/*
 * Builds display texts for a model tier: a category label, a title with the formatted size, and a
 * description. Any tier other than "lite" gets the quality texts.
 */
package com.telretor.battery.app.driver

internal object EdgeModelPresentation {
    fun category(tier: String): String = if (tier == "lite") "轻量" else "高质量"

    fun title(tier: String, totalSizeBytes: Long): String =
        "${category(tier)}（${EdgeModelManager.formatBytes(totalSizeBytes)}）"

    fun description(tier: String): String =
        if (tier == "lite") "响应更快、占用更少，适合日常问答" else "表达更完整，适合复杂问题和长内容"
}
