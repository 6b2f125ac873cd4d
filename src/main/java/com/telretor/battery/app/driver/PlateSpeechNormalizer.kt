/*
 * Matches speech-recognized text against known licence plates and decides whether to auto-correct
 * the text, ask for confirmation or ask for a retry. Known plates go through normalizePlate, and
 * the spoken text is split by tokenize into tokens that carry the plate character each can stand
 * for and a cost. correct scores every same-length token window against each plate with score,
 * keeps the best window per plate, ranks them and applies the thresholds at the end. When no known
 * plate matches, firstPlateLikeWindow still reports a plate-shaped span. maskedPlate reuses the
 * same normalization for display.
 */
package com.telretor.battery.app.driver

object PlateSpeechNormalizer {
    /**
     * The first character of a valid plate must be one of these, in both normalizePlate and
     * firstPlateLikeWindow.
     */
    private val provinceCharacters = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼".toSet()
    private val asciiLetters = ('A'..'Z').toSet()
    private val asciiAlphaNumeric = asciiLetters + ('0'..'9')

    /**
     * Stripped from known plates by normalizePlate and skipped without a token by tokenize, so
     * "京A·12345" normalizes to "京A12345".
     */
    private val ignoredCharacters =
        setOf(' ', '\t', '\n', '\r', '.', '·', '•', '-', '—', '_', ',', '，', '。', ':', '：')
    /**
     * Filler words that tokenize consumes before any alias lookup, so they never produce a token.
     */
    private val ignoredPhrases = listOf("大写字母", "小写字母", "字母", "数字")
    /**
     * Sorted longest first so tokenize takes the longest spoken form that starts at a position.
     */
    private val multiCharacterAliases = listOf(
        "达不溜" to 'W',
        "艾克斯" to 'X',
        "艾弗" to 'F',
        "艾尺" to 'H',
        "艾勒" to 'L',
        "艾姆" to 'M',
        "阿尔" to 'R',
        "艾丝" to 'S'
    ).sortedByDescending { it.first.length }

    /**
     * A token produced from one of these costs 0.01 when it matches the candidate letter; tokenize
     * checks digitAliases before this map.
     */
    private val singleCharacterAliases = mapOf(
        '诶' to 'A', '欸' to 'A', '哎' to 'A', '雷' to 'A',
        '比' to 'B', '币' to 'B',
        '西' to 'C',
        '弟' to 'D', '迪' to 'D',
        '伊' to 'E', '衣' to 'E',
        '记' to 'G', '鸡' to 'G', '吉' to 'G',
        '杰' to 'J',
        '开' to 'K',
        '恩' to 'N',
        '批' to 'P',
        '丘' to 'Q', '球' to 'Q',
        '踢' to 'T',
        '优' to 'U',
        '维' to 'V',
        '歪' to 'Y',
        '贼' to 'Z'
    )

    private val digitAliases = mapOf(
        '零' to '0', '〇' to '0', '洞' to '0',
        '一' to '1', '幺' to '1',
        '二' to '2', '两' to '2',
        '三' to '3',
        '四' to '4',
        '五' to '5',
        '六' to '6',
        '七' to '7', '拐' to '7',
        '八' to '8',
        '九' to '9', '勾' to '9'
    )

    /**
     * Homophones accepted as the first token of a plate; score charges 0.05 for them, against 0.0
     * for the exact province character.
     */
    private val provinceAliases = mapOf(
        '京' to setOf('经', '睛'),
        '津' to setOf('今', '金'),
        '沪' to setOf('湖'),
        '渝' to setOf('鱼', '于'),
        '冀' to setOf('记', '季'),
        '豫' to setOf('玉'),
        '辽' to setOf('聊'),
        '湘' to setOf('香'),
        '皖' to setOf('晚', '碗'),
        '鲁' to setOf('路'),
        '浙' to setOf('这'),
        '赣' to setOf('干'),
        '鄂' to setOf('饿'),
        '桂' to setOf('贵'),
        '甘' to setOf('干'),
        '晋' to setOf('进'),
        '蒙' to setOf('盟'),
        '陕' to setOf('闪'),
        '吉' to setOf('急', '及'),
        '闽' to setOf('敏'),
        '贵' to setOf('桂'),
        '粤' to setOf('越'),
        '青' to setOf('清'),
        '川' to setOf('穿'),
        '宁' to setOf('凝'),
        '琼' to setOf('穷')
    )

    fun normalizedCandidates(rawCandidates: Collection<String>): List<String> {
        // Invalid entries are dropped and the order of first occurrences is kept, because correct
        // treats index 0 as the current vehicle.
        return rawCandidates.mapNotNull(::normalizePlate).distinct()
    }

    internal fun correct(text: String, rawCandidates: Collection<String>): PlateCorrectionResult {
        val source = text.trim()
        if (source.isEmpty()) {
            return PlateCorrectionResult(PlateCorrectionDecision.NONE, source, source, null, null, 0.0, 0.0)
        }
        val tokens = tokenize(source)
        val candidates = normalizedCandidates(rawCandidates)
        if (candidates.isEmpty()) return unmatchedPlateLikeResult(source, tokens)

        val best = linkedMapOf<String, CandidateMatch>()
        candidates.forEachIndexed { index, candidate ->
            val chars = candidate.toList()
            // A window must be exactly as long as the plate, so text with fewer tokens can never
            // match this candidate.
            if (tokens.size < chars.size) return@forEachIndexed
            for (start in 0..tokens.size - chars.size) {
                val window = tokens.subList(start, start + chars.size)
                val score = score(chars, window, currentVehicle = index == 0) ?: continue
                // Offsets point into source, so the span also covers separators and filler phrases
                // skipped between tokens.
                val match = CandidateMatch(candidate, window.first().start, window.last().endExclusive, score)
                // A strict comparison keeps the earliest window when two windows tie.
                if (score > (best[candidate]?.score ?: Double.NEGATIVE_INFINITY)) {
                    best[candidate] = match
                }
            }
        }

        val ranked = best.values.sortedByDescending { it.score }
        val top = ranked.firstOrNull() ?: return unmatchedPlateLikeResult(source, tokens)
        // With only one matched plate, the runner-up counts as 0, so the margin equals the top
        // score: a lone 0.9857 passes AUTO_MARGIN.
        val margin = (top.score - (ranked.getOrNull(1)?.score ?: 0.0)).coerceIn(0.0, 1.0)
        val original = source.substring(top.start, top.endExclusive)
        val decision = when {
            top.score >= AUTO_THRESHOLD && margin >= AUTO_MARGIN -> PlateCorrectionDecision.AUTO_CORRECT
            top.score >= CONFIRM_THRESHOLD && margin >= CONFIRM_MARGIN -> PlateCorrectionDecision.CONFIRM
            else -> PlateCorrectionDecision.RETRY
        }
        // A retry leaves the text untouched but still reports the best plate and the spoken span
        // it matched.
        if (decision == PlateCorrectionDecision.RETRY) {
            return PlateCorrectionResult(decision, source, source, top.candidate, original, top.score, margin)
        }
        // If the span already spelled the plate exactly, corrected equals source and the decision
        // falls back to NONE.
        val corrected = source.replaceRange(top.start, top.endExclusive, top.candidate)
        return PlateCorrectionResult(
            if (corrected == source) PlateCorrectionDecision.NONE else decision,
            source, corrected, top.candidate, original, top.score, margin
        )
    }

    fun maskedPlate(plate: String?): String {
        val value = plate?.let(::normalizePlate).orEmpty()
        // Valid plates have 7 or 8 characters, so this keeps two at each end: "京A12345" becomes
        // "京A***45".
        return if (value.length <= 4) value
        else value.take(2) + "*".repeat(value.length - 4) + value.takeLast(2)
    }

    private fun normalizePlate(raw: String): String? {
        val value = raw.trim().uppercase()
        val cleaned = value.filterNot(ignoredCharacters::contains)
        // Uppercasing first lets lowercase plate letters pass the ASCII letter checks.
        if (cleaned.length !in 7..8 || cleaned[0] !in provinceCharacters || cleaned[1] !in asciiLetters) return null
        if (cleaned.drop(2).all { it in asciiAlphaNumeric }) return cleaned
        return null
    }

    // Splits spoken text into tokens, mapping spelled-out letters and digits to their plate characters.
    private fun tokenize(text: String): List<SpeechToken> {
        val result = mutableListOf<SpeechToken>()
        var index = 0
        while (index < text.length) {
            // Filler phrases are tried first, so "数字" is dropped as a whole and never read as
            // separate characters.
            val phrase = ignoredPhrases.firstOrNull { text.regionMatches(index, it, 0, it.length) }
            if (phrase != null) {
                index += phrase.length
                continue
            }
            val alias = multiCharacterAliases.firstOrNull { text.regionMatches(index, it.first, 0, it.first.length) }
            if (alias != null) {
                result += SpeechToken(alias.first, index, index + alias.first.length, mapOf(alias.second to 0.01))
                index += alias.first.length
                continue
            }
            val raw = text[index]
            if (raw in ignoredCharacters) {
                index++
                continue
            }
            val upper = raw.uppercaseChar()
            // ASCII letters and digits cost 0.0 and aliases cost 0.01. Any other character gets an
            // empty map; it still takes a window slot but fails the letter and alphanumeric
            // checks.
            val mapped = when {
                upper in asciiAlphaNumeric -> mapOf(upper to 0.0)
                digitAliases[raw] != null -> mapOf(digitAliases.getValue(raw) to 0.01)
                singleCharacterAliases[raw] != null -> mapOf(singleCharacterAliases.getValue(raw) to 0.01)
                else -> emptyMap()
            }
            result += SpeechToken(raw.toString(), index, index + 1, mapped)
            index++
        }
        return result
    }

    private fun unmatchedPlateLikeResult(original: String, tokens: List<SpeechToken>): PlateCorrectionResult {
        val window = firstPlateLikeWindow(tokens)
            ?: return PlateCorrectionResult(PlateCorrectionDecision.NONE, original, original, null, null, 0.0, 0.0)
        return PlateCorrectionResult(
            PlateCorrectionDecision.RETRY,
            original,
            original,
            null,
            original.substring(window.first().start, window.last().endExclusive),
            0.0,
            0.0
        )
    }

    private fun firstPlateLikeWindow(tokens: List<SpeechToken>): List<SpeechToken>? {
        // Windows of 8 are tried before windows of 7, and within one size the earliest start wins.
        for (size in listOf(8, 7)) {
            if (tokens.size < size) continue
            for (start in 0..tokens.size - size) {
                val window = tokens.subList(start, start + size)
                // Only single-character tokens can stand for a province, so multi-character alias
                // tokens are skipped here.
                val province = window.first().raw.singleOrNull() ?: continue
                val provinceLike = province in provinceCharacters || provinceAliases.values.any { province in it }
                if (provinceLike && window[1].canRepresentLetter() && window.drop(2).all { it.canRepresentAlphaNumeric() }) {
                    return window
                }
            }
        }
        return null
    }

    // Similarity of a candidate plate to a token window in [0, 1]; null when the window cannot spell a plate.
    private fun score(candidate: List<Char>, tokens: List<SpeechToken>, currentVehicle: Boolean): Double? {
        if (candidate.size != tokens.size) return null
        val provincePenalty = when {
            tokens.first().raw.singleOrNull() == candidate.first() -> 0.0
            // Any other first token rules the window out.
            tokens.first().raw.singleOrNull()?.let { it in provinceAliases[candidate.first()].orEmpty() } == true -> 0.05
            else -> return null
        }
        // Windows whose second token cannot be a letter, or whose later tokens cannot be
        // alphanumeric, never get a score.
        if (!tokens[1].canRepresentLetter() || tokens.drop(2).any { !it.canRepresentAlphaNumeric() }) return null
        var distance = provincePenalty
        for (index in 1 until candidate.size) {
            // Each token holds at most one alternative, so a character that differs from the
            // candidate adds the full 1.0.
            distance += tokens[index].alphaNumericAlternatives[candidate[index]] ?: 1.0
        }
        val continuityBonus = if (currentVehicle) 0.015 else 0.0
        // Example: "经A一二三四五" against "京A12345" gives distance 0.05 + 0 + 5×0.01 = 0.10, and a
        // score of 1 − 0.10/7 ≈ 0.986 before any bonus.
        return (1.0 - distance / candidate.size + continuityBonus).coerceIn(0.0, 1.0)
    }

    private data class SpeechToken(
        val raw: String,
        val start: Int,
        val endExclusive: Int,
        val alphaNumericAlternatives: Map<Char, Double> = emptyMap()
    ) {
        /**
         * The province slot is checked by raw text, so these checks only matter from the second
         * token on.
         */
        fun canRepresentLetter(): Boolean = alphaNumericAlternatives.keys.any { it in asciiLetters }
        fun canRepresentAlphaNumeric(): Boolean = alphaNumericAlternatives.isNotEmpty()
    }

    private data class CandidateMatch(
        val candidate: String,
        val start: Int,
        val endExclusive: Int,
        val score: Double
    )

    /**
     * One wrong character in a 7-character plate scores at most 1 − 1/7 ≈ 0.857, or 0.872 with the
     * bonus. That is below AUTO_THRESHOLD but above CONFIRM_THRESHOLD.
     */
    private const val AUTO_THRESHOLD = 0.94
    private const val AUTO_MARGIN = 0.08
    private const val CONFIRM_THRESHOLD = 0.82
    private const val CONFIRM_MARGIN = 0.05
}
