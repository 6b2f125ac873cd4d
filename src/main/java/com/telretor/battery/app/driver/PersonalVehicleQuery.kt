/*
 * Sorts a Chinese instruction into a personal-vehicle query target by substring matching against
 * marker lists, and works out which account vehicle is meant from a session JSON.
 * personalVehicleQueryScope classifies first. Unless the result is the account vehicle list, it
 * then looks for exactly one account plate in the instruction to narrow the query to that vehicle.
 * Account vehicles come from the session's top-level fields and its "vehicles"/"vehicleList"
 * arrays. Each lookup rebuilds these records from the session, and nothing is cached.
 */
package com.telretor.battery.app.driver

import org.json.JSONObject
import java.util.Locale

internal fun personalVehicleQueryScope(
    instruction: String,
    session: JSONObject,
): PersonalVehicleQueryScope {
    val target = personalVehicleQueryTarget(instruction)
    // Account-wide list questions skip the plate lookup, so a plate mentioned in them never
    // narrows the scope.
    if (target == PersonalVehicleQueryTarget.ACCOUNT_VEHICLES) {
        return PersonalVehicleQueryScope(target = target)
    }
    // When no single plate matches, the classified target is kept without an override; a plate
    // match turns any other target, even NONE, into SPECIFIC_VEHICLE.
    val vehicleId = trustedAccountVehicleIdForInstruction(instruction, session)
        ?: return PersonalVehicleQueryScope(target = target)
    return PersonalVehicleQueryScope(
        target = PersonalVehicleQueryTarget.SPECIFIC_VEHICLE,
        trustedVehicleIdOverride = vehicleId,
    )
}

internal fun trustedAccountVehicleIds(session: JSONObject): Set<String> {
    // The linked set drops repeated ids and keeps first-seen order, so the top-level session
    // vehicle comes first.
    return accountVehicleRecords(session).mapTo(linkedSetOf()) { it.vehicleId }
}

internal fun trustedAccountVehicleSelection(
    session: JSONObject,
    vehicleId: String? = null,
    plateNo: String? = null,
): TrustedAccountVehicleSelection? {
    val normalizedId = vehicleId?.trim()?.takeIf { it.isNotEmpty() }
    // A plate is used only when the normalizer yields exactly one candidate; otherwise it acts as
    // if no plate were given.
    val normalizedPlate = PlateSpeechNormalizer.normalizedCandidates(listOfNotNull(plateNo)).singleOrNull()
    // With neither filter, every record would pass, so the function returns null instead of
    // picking one arbitrarily.
    if (normalizedId == null && normalizedPlate == null) return null
    val matches = accountVehicleRecords(session)
        .filter { normalizedId == null || it.vehicleId == normalizedId }
        .filter { normalizedPlate == null || it.normalizedPlate == normalizedPlate }
        .distinctBy { "${it.vehicleId}|${it.normalizedPlate}" }
    // Zero matches, or several distinct id/plate pairs, give null.
    return matches.singleOrNull()?.let {
        TrustedAccountVehicleSelection(vehicleId = it.vehicleId, plateNo = it.plateNo)
    }
}

// Resolves a vehicle id only when the instruction mentions exactly one of the account's plates.
private fun trustedAccountVehicleIdForInstruction(
    instruction: String,
    session: JSONObject,
): String? {
    val spoken = instruction
        .uppercase(Locale.ROOT)
        .filterNot {
            // Whitespace and these separators are stripped so a plate spoken or typed with spacing
            // or dots can still be found by substring.
            it.isWhitespace() ||
                it in setOf('.', '·', '•', '-', '—', '_', ',', '，', '。', ':', '：')
        }
    val matches = accountVehicleRecords(session)
        .filter { spoken.contains(it.normalizedPlate) }
    // Exactly one distinct plate must be mentioned, and that plate must belong to exactly one id;
    // the same plate under ids A and B gives null.
    return matches.distinctBy { it.normalizedPlate }.singleOrNull()
        ?.let { matches.mapTo(linkedSetOf()) { match -> match.vehicleId }.singleOrNull() }
}

private fun accountVehicleRecords(session: JSONObject): List<AccountVehicleRecord> {
    val records = mutableListOf<AccountVehicleRecord>()
    fun add(vehicleId: String?, plateNo: String?) {
        // Entries missing an id or plate, or whose plate has no single normalized form, are
        // silently skipped.
        val id = vehicleId.orEmpty().trim().takeIf { it.isNotEmpty() } ?: return
        val plate = plateNo.orEmpty().trim().takeIf { it.isNotEmpty() } ?: return
        val normalized = PlateSpeechNormalizer.normalizedCandidates(listOf(plate)).singleOrNull()
            ?: return
        records += AccountVehicleRecord(id, plate, normalized)
    }
    add(
        session.optString("vehicleId", "").takeIf { it.isNotBlank() },
        session.optString("plateNo", "").ifBlank { session.optString("plate", "") }
            .takeIf { it.isNotBlank() },
    )
    // Both array keys are read, and each item may use "vehicleId"/"id" and "plateNo"/"plate".
    listOf("vehicles", "vehicleList").forEach { key ->
        val array = session.optJSONArray(key) ?: return@forEach
        for (i in 0 until array.length()) {
            val vehicle = array.optJSONObject(i) ?: continue
            add(
                vehicle.optString("vehicleId", "").ifBlank { vehicle.optString("id", "") }
                    .takeIf { it.isNotBlank() },
                vehicle.optString("plateNo", "").ifBlank { vehicle.optString("plate", "") }
                    .takeIf { it.isNotBlank() },
            )
        }
    }
    // Data-class equality removes a vehicle listed both at top level and in an array.
    return records.distinct()
}

internal fun personalVehicleQueryTarget(
    instruction: String,
): PersonalVehicleQueryTarget {
    // Lowercasing lets "vin" and "soh" match any case; removing whitespace lets spaced phrases
    // match.
    val text = instruction
        .lowercase(Locale.ROOT)
        .filterNot { it.isWhitespace() }
    val asksForVehicleCollection = ACCOUNT_OWNERSHIP_MARKERS.any(text::contains) &&
        VEHICLE_COLLECTION_MARKERS.any(text::contains) &&
        (text.contains("车") || text.contains("车辆") || text.contains("汽车"))
    // The collection check runs first because "我的车辆列表" also contains the personal marker "我的" and
    // the data marker "车辆", which would otherwise give CURRENT_VEHICLE.
    if (
        asksForVehicleCollection ||
        ACCOUNT_VEHICLE_LIST_PHRASES.any(text::contains)
    ) {
        return PersonalVehicleQueryTarget.ACCOUNT_VEHICLES
    }
    val hasPersonalMarker = PERSONAL_VEHICLE_MARKERS.any(text::contains)
    val hasVehicleDataMarker = VEHICLE_DATA_MARKERS.any(text::contains)
    if (hasPersonalMarker && hasVehicleDataMarker) {
        return PersonalVehicleQueryTarget.CURRENT_VEHICLE
    }
    // Set phrases count without a personal marker, unless a general-knowledge marker is also
    // present.
    if (
        CURRENT_VEHICLE_DATA_PHRASES.any(text::contains) &&
        GENERAL_BATTERY_KNOWLEDGE_MARKERS.none(text::contains)
    ) {
        return PersonalVehicleQueryTarget.CURRENT_VEHICLE
    }
    // A time marker alone gives NONE; it needs "用车", or a summary marker plus a driving signal.
    if (PERSONAL_TIME_MARKERS.any(text::contains)) {
        if (text.contains("用车")) {
            return PersonalVehicleQueryTarget.CURRENT_VEHICLE
        }
        if (USAGE_SUMMARY_MARKERS.none(text::contains)) {
            return PersonalVehicleQueryTarget.NONE
        }
        // Since && binds tighter than ||, this reads as 驾驶 or 行驶 or (开 with 公里, 里程 or 多久).
        val drivingSignal = text.contains("驾驶") ||
            text.contains("行驶") ||
            text.contains("开") &&
            (text.contains("公里") || text.contains("里程") || text.contains("多久"))
        return if (drivingSignal) {
            PersonalVehicleQueryTarget.CURRENT_VEHICLE
        } else {
            PersonalVehicleQueryTarget.NONE
        }
    }
    return PersonalVehicleQueryTarget.NONE
}

internal fun requiresPersonalVehicleAgent(instruction: String): Boolean {
    // Delegates to the target's requiresAgent flag.
    return personalVehicleQueryTarget(instruction).requiresAgent
}

/**
 * Substring matching means a short marker such as "车" in VEHICLE_DATA_MARKERS also matches any
 * longer word that contains it.
 */
private val PERSONAL_VEHICLE_MARKERS = listOf(
    "我的", "我车", "本人", "名下", "绑定的车", "当前车辆", "当前车", "这辆车",
    "这台车", "本车", "爱车", "座驾", "我还", "我现在", "我目前",
)

private val PERSONAL_TIME_MARKERS = listOf(
    "我最近", "我近期", "我这周", "我本周", "我这个月", "我本月", "我今年", "我过去",
)

private val USAGE_SUMMARY_MARKERS = listOf(
    "情况", "总结", "记录", "历史", "报告", "统计", "里程", "能耗", "公里",
    "次数", "时长", "多久", "多少", "怎么样",
)

private val ACCOUNT_OWNERSHIP_MARKERS = listOf(
    "我有", "我的", "我名下", "本人名下", "当前账号", "账号下", "绑定",
)

private val VEHICLE_COLLECTION_MARKERS = listOf(
    "哪些", "几辆", "多少辆", "列表", "全部", "所有",
)

private val ACCOUNT_VEHICLE_LIST_PHRASES = listOf(
    "车辆列表", "名下车辆", "名下的车", "全部车辆", "所有车辆", "所有的车",
    "绑定了哪些车", "绑定了几辆车", "绑定车辆列表", "关联车辆列表",
)

private val VEHICLE_DATA_MARKERS = listOf(
    "车辆", "车", "电量", "续航", "里程", "能耗", "充电", "故障", "保养",
    "位置", "行程", "车况", "胎压", "轮胎", "电池", "车牌", "公里", "vin",
)

// These colloquial phrases are self-contained current-vehicle data requests,
// so they can be answered without the explicit personal-vehicle markers.
private val CURRENT_VEHICLE_DATA_PHRASES = listOf(
    "当前电量", "剩余电量", "剩余续航", "当前续航", "车辆状态", "充电状态",
    "车辆位置", "车在哪里", "累计里程", "当前里程", "保养记录", "维修记录",
    "故障记录", "故障码", "电池安全情况", "电池安全状态", "电池健康情况",
    "电池健康状态", "电池健康度", "电池soh", "电池状态", "还有多少电量",
    "还有多少电", "还能开多少公里", "还有能开多少公里", "还可以开多少公里",
)

// General educational questions are not treated as current-vehicle requests,
// even if their wording contains an otherwise current-vehicle data phrase.
private val GENERAL_BATTERY_KNOWLEDGE_MARKERS = listOf(
    "什么是", "是什么意思", "原理", "科普", "怎么保养", "如何保养", "怎么维护",
    "如何维护", "注意事项",
)

/**
 * normalizedPlate is used for matching, while plateNo keeps the trimmed original returned to
 * callers.
 */
private data class AccountVehicleRecord(
    val vehicleId: String,
    val plateNo: String,
    val normalizedPlate: String,
)
