/*
 * Classifies free-form Chinese or English user text with regex heuristics: whether it asks for
 * exactly one action, and whether that action is a phone dial. isExplicitSingleAction screens out
 * negated, questioning and compound requests before it looks for an action verb.
 * requestedActionKind checks dial wording before open or navigate wording, and
 * isActionTypeCompatible and isRepairContactRequest both build on its result. The only state is
 * the immutable patterns.
 */
package com.telretor.battery.app.driver

object AssistantActionPolicy {
  /**
   * The word boundaries keep English words that merely contain call or dial, such as recall, from
   * matching.
   */
  private val dialActionPattern = Regex(
    "(?:拨打|打(?:个)?电话|致电|电话联系|联系(?:一下)?(?:维修|报修|保修|售后|客服))|(?:\\b(?:call|dial)\\b)",
    RegexOption.IGNORE_CASE
  )
  private val nonDialActionPattern = Regex(
    "(?:打开|开启|进入|跳到|跳转(?:到)?|调出|带我(?:去|看看))|(?:\\b(?:open|show|navigate)\\b|\\btake\\s+me\\s+to\\b)",
    RegexOption.IGNORE_CASE
  )
  private val repairContactTargetPattern = Regex("(?:报修|维修|保修|售后|故障)", RegexOption.IGNORE_CASE)
  private val directActionPattern = Regex(
    "(?:打开|开启|进入|跳到|跳转(?:到)?|调出|带我(?:去|看看)|拨打|打电话|联系)|(?:\\b(?:open|show|navigate|call|dial)\\b|\\btake\\s+me\\s+to\\b)",
    RegexOption.IGNORE_CASE
  )
  private val discoveryVerbPattern = Regex("(?:帮我)?(?:找|查|看看|查看)(?:一下|一下子)?", RegexOption.IGNORE_CASE)
  private val discoveryTargetPattern = Regex(
    "(?:附近|周边).{0,12}(?:充电站|充电点|快充)|" +
      "电池(?:健康|监测)(?:页|页面)?|车辆体检|车况检查|订单热区|热区地图|车内(?:换气|空气)(?:服务|页面)?|报修页面|维修服务",
    RegexOption.IGNORE_CASE
  )
  private val negatedActionPattern = Regex(
    "(?:不要|别|不用|无需|先别|暂时不要|不必).{0,16}(?:打开|开启|进入|跳到|跳转|调出|带我|找|查|看看|查看|拨打|打电话|联系)|" +
      "\\b(?:do\\s+not|don[’']?t|never)\\b.{0,32}\\b(?:open|show|navigate|call|dial)\\b",
    RegexOption.IGNORE_CASE
  )
  private val questionPattern = Regex(
    "(?:怎么|如何|怎样|为什么|为何|是否|吗[？?]?$|[？?])"
  )
  private val compoundActionPattern = Regex(
    "(?:并|同时|然后|再|以及).{0,16}(?:打开|开启|进入|跳到|跳转|调出|带我|找|查|看看|查看|拨打|打电话|联系)|" +
      "(?:打开|开启|进入|跳到|跳转|调出|带我|找|查|看看|查看|拨打|打电话|联系).{0,16}" +
      "(?:并|同时|然后|再|以及).{0,16}" +
      "(?:打开|开启|进入|跳到|跳转|调出|带我|找|查|看看|查看|拨打|打电话|联系|告诉我|解释|讲讲|说说)",
    RegexOption.IGNORE_CASE
  )

  // True only for a single, non-negated, non-question action request.
  fun isExplicitSingleAction(text: String): Boolean {
    // Collapsing whitespace runs to one space gives the bounded .{0,N} gaps and the take\s+me\s+to
    // phrase a stable string to measure against.
    val normalized = text.trim().replace(Regex("\\s+"), " ")
    if (normalized.isBlank()) return false
    // The rejections run before the positive check, so "don't open the map" returns false even
    // though directActionPattern matches open.
    if (negatedActionPattern.containsMatchIn(normalized)) return false
    // This pattern has no IGNORE_CASE, and any question mark anywhere rejects the text, so "open
    // the map?" returns false.
    if (questionPattern.containsMatchIn(normalized)) return false
    if (compoundActionPattern.containsMatchIn(normalized)) return false
    // && binds tighter than ||, so discovery wording counts only when both a discovery verb and a
    // listed target appear.
    return directActionPattern.containsMatchIn(normalized) ||
      discoveryVerbPattern.containsMatchIn(normalized) && discoveryTargetPattern.containsMatchIn(normalized)
  }

  fun requestedActionKind(text: String): RequestedActionKind {
    val normalized = text.trim().replace(Regex("\\s+"), " ")
    if (normalized.isBlank()) return RequestedActionKind.UNSPECIFIED
    // Dial wording wins over navigation wording, so "open the app and call" yields DIAL.
    if (dialActionPattern.containsMatchIn(normalized)) return RequestedActionKind.DIAL
    if (
      nonDialActionPattern.containsMatchIn(normalized) ||
        discoveryVerbPattern.containsMatchIn(normalized) && discoveryTargetPattern.containsMatchIn(normalized)
    ) {
      return RequestedActionKind.NON_DIAL
    }
    return RequestedActionKind.UNSPECIFIED
  }

  /**
   * An UNSPECIFIED request accepts every action type, and NON_DIAL accepts everything except
   * "dial".
   */
  fun isActionTypeCompatible(text: String, actionType: String): Boolean {
    return when (requestedActionKind(text)) {
      RequestedActionKind.DIAL -> actionType == "dial"
      RequestedActionKind.NON_DIAL -> actionType != "dial"
      RequestedActionKind.UNSPECIFIED -> true
    }
  }

  fun isRepairContactRequest(text: String): Boolean {
    // The repair target is matched against the raw text, but repairContactTargetPattern contains
    // no whitespace, so normalization would not change the result.
    return requestedActionKind(text) == RequestedActionKind.DIAL &&
      repairContactTargetPattern.containsMatchIn(text)
  }

  enum class RequestedActionKind {
    DIAL,
    NON_DIAL,
    UNSPECIFIED
  }
}
