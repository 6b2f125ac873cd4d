/*
 * Normalizes voice text for the driver domain. normalize first rewrites Chinese numerals into
 * digits, then applies fixed phrase corrections unconditionally, then replaces listed variant
 * spellings only when their target is a configured keyword. singleMatchingRuleId picks the one
 * rule whose keywords occur in a text, and treats zero hits or several hits as no match.
 */
package com.telretor.battery.app.driver

object VoiceDomainNormalizer {
    private val fixedPhraseAliases = mapOf(
        "我名天" to "我名下",
        "本人名天" to "本人名下",
    )

    private val aliases = mapOf(
        "冲电" to setOf("充电"),
        "充点" to setOf("充电"),
        "冲点" to setOf("充电"),
        "补嫩" to setOf("补能"),
        "快冲" to setOf("快充"),
        "电迟" to setOf("电池"),
        "电持" to setOf("电池"),
        "电亮" to setOf("电量"),
        "续行" to setOf("续航"),
        "车矿" to setOf("车况"),
        "车狂" to setOf("车况"),
        "体建" to setOf("体检"),
        "检察" to setOf("检查"),
        "热取" to setOf("热区"),
        "定单" to setOf("订单"),
        "抱修" to setOf("报修"),
        "维休" to setOf("维修"),
        "故张" to setOf("故障"),
        "故章" to setOf("故障"),
        "换器" to setOf("换气"),
        "唤气" to setOf("换气"),
        "空器" to setOf("空气"),
    )

    private val PERCENT_PATTERN =
        Regex("百分之([零〇一二两三四五六七八九十百千]+)")
    private val MEASURE_PATTERN =
        Regex("([零〇一二两三四五六七八九十百千]+)(公里|千米|米|分钟|小时|度|号|个)")

    fun normalize(text: String, configuredKeywords: Collection<String>): String {
        // Keywords are trimmed and blank entries dropped before they are intersected with alias
        // targets.
        val configured = configuredKeywords.map { it.trim() }.filter(String::isNotEmpty).toSet()
        var normalized = normalizeNumbers(text.trim())
        // Longer variants are replaced first, so a shorter variant cannot split a longer phrase.
        for ((variant, canonical) in fixedPhraseAliases.entries.sortedByDescending { it.key.length }) {
            normalized = normalized.replace(variant, canonical)
        }
        // Only apply an alias when exactly one of its targets is a configured keyword
        for ((variant, canonicalSet) in aliases.entries.sortedByDescending { it.key.length }) {
            // For example, 冲电 becomes 充电 only when 充电 is among the configured keywords; with no
            // configured keywords this loop changes nothing.
            val allowed = canonicalSet.intersect(configured)
            if (allowed.size == 1 && variant in normalized) {
                normalized = normalized.replace(variant, allowed.single())
            }
        }
        return normalized
    }

    fun singleMatchingRuleId(text: String, rules: Map<String, Collection<String>>): String? {
        val normalized = text.lowercase().trim()
        return rules.entries
            .filter { (_, keywords) -> keywords.any { it.lowercase().trim().isNotEmpty() && it.lowercase().trim() in normalized } }
            .singleOrNull()
            ?.key
    }

    private fun normalizeNumbers(text: String): String {
        // Percent phrases are rewritten before measures, as in 百分之五十 to 50%; a numeral that fails
        // to parse leaves the original match untouched.
        val percent = PERCENT_PATTERN.replace(text) { match ->
            chineseNumber(match.groupValues[1])?.let { "$it%" } ?: match.value
        }
        return MEASURE_PATTERN.replace(percent) { match ->
            chineseNumber(match.groupValues[1])?.let { "$it${match.groupValues[2]}" } ?: match.value
        }
    }

    // Parses Chinese numerals: plain digit sequences or digit/unit (十, 百, 千) combinations
    private fun chineseNumber(raw: String): Int? {
        if (raw.isBlank()) return null
        val digits = mapOf(
            '零' to 0, '〇' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3,
            '四' to 4, '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9,
        )
        val units = mapOf('十' to 10, '百' to 100, '千' to 1000)
        // A pure digit run is read positionally, so 二零 gives 20.
        if (raw.all { it in digits }) {
            return raw.fold(0) { acc, char -> acc * 10 + digits.getValue(char) }
        }

        var section = 0
        var pending: Int? = null
        for (char in raw) {
            val digit = digits[char]
            if (digit != null) {
                pending = digit
                continue
            }
            val unit = units[char] ?: return null
            // A unit with no preceding digit counts as one, so 十五 gives 10 and then 15, and 三百五十
            // gives 300+50=350.
            section += (pending ?: 1) * unit
            pending = null
        }
        // A trailing digit adds only as ones, so 三百五 gives 305.
        return section + (pending ?: 0)
    }
}
