/*
 * Classifies transcribed text as a vehicle-switch request and reports whether a vehicle selection
 * actually changed. isRequest collapses whitespace, then lets the negation and informational
 * patterns veto before the request pattern is tried. Text that matches both a veto and a request
 * is therefore not a request.
 */
package com.telretor.battery.app.driver


object VehicleSwitchIntent {
    enum class SelectionOutcome { CHANGED, UNCHANGED }

    private val switchRequestPattern = Regex(
        pattern = buildString {
            append("(?:切换|更换)(?:一下)?(?:当前)?(?:车辆|车|座驾)|")
            append("(?:换车|换(?:一|另|其他|其它)?(?:辆|台)车|换到(?:另一|其他|其它)(?:辆|台)车)|")
            append("(?:选择|选)(?:一下)?(?:其他|其它|另一|当前)?(?:车辆|车)|")
            append("(?:打开|进入|调出)(?:一下)?我的车辆")
        },
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * Vetoes text where a negating word comes up to 16 characters before a switch verb, so
     * refusals that still contain the verb are rejected.
     */
    private val negatedPattern = Regex(
        pattern = "(?:不要|别|不用|无需|先别|暂时不要|不想|取消).{0,16}(?:切换|更换|换车|选择|打开.{0,4}我的车辆)",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * Has two alternatives: a question or failure word up to 16 characters before a switch verb,
     * or a switch verb followed by such a word, a trailing question particle or a question mark.
     */
    private val informationalPattern = Regex(
        pattern = buildString {
            append("(?:怎么|如何|怎样|为什么|为何|能不能|是否|教程|流程|失败|没法|无法|不能).{0,16}")
            append("(?:切换|更换|换车|选择)|")
            append("(?:切换|更换|换车|选择).{0,16}")
            append("(?:怎么|如何|教程|流程|失败|怎么办|吗[？?]?$|[？?])")
        },
        option = RegexOption.IGNORE_CASE,
    )

    fun isRequest(text: String): Boolean {
        val normalized = text
            .trim()
            .replace(Regex("\\s+"), " ")
        if (normalized.isBlank()) return false
        if (negatedPattern.containsMatchIn(normalized)) return false
        if (informationalPattern.containsMatchIn(normalized)) return false
        return switchRequestPattern.containsMatchIn(normalized)
    }

    /**
     * A null or blank selection returns null, and a blank previous id counts as none. So selecting
     * "A" after "" is CHANGED, while " A " after "A" is UNCHANGED.
     */
    fun selectionOutcome(previousVehicleId: String?, selectedVehicleId: String?): SelectionOutcome? {
        val selected = selectedVehicleId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        val previous = previousVehicleId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        return if (previous == selected) {
            SelectionOutcome.UNCHANGED
        } else {
            SelectionOutcome.CHANGED
        }
    }
}
