/*
 * Supplies built-in assistant defaults and a helper that fills in legacy route identifiers.
 * withRouteAliases reads the private alias table and copies each canonical route's target onto its
 * legacy names. The default controls, intent rules and exit action name routes by canonical
 * identifiers such as home, battery, chargingStations and cbdMap. A route map passed through
 * withRouteAliases therefore answers both canonical and legacy lookups for those routes.
 */
package com.telretor.battery.app.driver

/**
 * Copies the target of each canonical route identifier onto its alias
 * identifiers, keeping every configured target.
 */
internal fun withRouteAliases(routes: Map<String, String>): Map<String, String> {
    // Works on a copy, so the caller's map is left unmodified.
    val merged = routes.toMutableMap()
    routeIdAliases.forEach { (legacy, canonical) ->
        merged[canonical]?.let { merged[legacy] = it }
    }
    return merged
}

/**
 * Keyed by legacy id with the canonical id as value, so several legacy ids can share one canonical
 * id, as battery-safety and batterySafety both do.
 */
private val routeIdAliases = mapOf(
    "index" to "home",
    "article-detail" to "articleDetail",
    "battery-safety" to "battery",
    "batterySafety" to "battery",
    "bind-vehicle" to "bindVehicle",
    "cbd-map" to "cbdMap",
    "cell-voltage" to "cellVoltage",
    "charging-stations" to "chargingStations",
    "customer-service" to "customerService",
    "driver-app-home" to "driverAppHome",
    "driving-behavior" to "drivingBehavior",
    "maintenance" to "repair",
    "motor-control" to "motorControl",
    "my-vehicles" to "myVehicles",
    "personal-info" to "personalInfo",
    "rules" to "points",
    "service-center" to "serviceCenter",
    "snapshot" to "interaction",
    "vehicle-location" to "vehicleLocation",
)

/**
 * Two native controls start the voice session and toggle text input. Each of the three quick
 * actions sends a text equal to the string that follows its id. Of the five dock actions, four
 * open H5 routes and the repair one dials a number taken from h5Context.
 */
internal val defaultAssistantControls = AssistantControls(
    voiceControl = AssistantControl(
        id = "voice",
        label = "语音",
        iconKey = "voice",
        enabled = true,
        action = AssistantAction(type = "native", name = "startVoiceSession"),
    ),
    textInputControl = AssistantControl(
        id = "textInput",
        label = "文字输入",
        iconKey = "keyboard",
        enabled = true,
        action = AssistantAction(type = "native", name = "toggleTextInput"),
    ),
    quickActions = listOf(
        AssistantControl("quick-battery", "查电池健康", "battery", true, AssistantAction(type = "sendText", text = "查电池健康")),
        AssistantControl("quick-charging", "附近充电站", "charging", true, AssistantAction(type = "sendText", text = "附近充电站")),
        AssistantControl("quick-hotzone", "去订单热区", "hotzone", true, AssistantAction(type = "sendText", text = "去订单热区")),
    ),
    dockActions = listOf(
        AssistantControl("dock-inspection", "车况", "vehicle", true, AssistantAction(type = "h5Route", routeId = "inspection")),
        AssistantControl("dock-battery", "电池", "battery", true, AssistantAction(type = "h5Route", routeId = "battery")),
        AssistantControl("dock-charging", "充电站", "charging", true, AssistantAction(type = "h5Route", routeId = "chargingStations")),
        AssistantControl("dock-hotzone", "热区", "hotzone", true, AssistantAction(type = "h5Route", routeId = "cbdMap")),
        AssistantControl("dock-repair", "报修", "repair", true, AssistantAction(type = "dial", phoneSource = "h5Context")),
    ),
)

/**
 * Eight rules, all enabled, each pairing trigger phrases with a feature card and an action; seven
 * use the h5Route type, and intent-repair-call dials with a number from h5Context.
 */
internal val defaultIntentRules = listOf(
    AssistantIntentRule(
        id = "intent-charging",
        enabled = true,
        triggers = listOf("充电", "补能", "快充"),
        feature = AssistantFeatureCard(title = "附近充电站", summary = "已为你打开附近充电站", icon = "charging"),
        action = AssistantAction("h5Route", "chargingStations"),
    ),
    AssistantIntentRule(
        id = "intent-battery",
        enabled = true,
        triggers = listOf("电池", "续航", "电量"),
        feature = AssistantFeatureCard(title = "电池与续航", summary = "已为你打开电池监测", icon = "battery"),
        action = AssistantAction("h5Route", "battery"),
    ),
    AssistantIntentRule(
        id = "intent-inspection",
        enabled = true,
        triggers = listOf("车况", "体检", "检查"),
        feature = AssistantFeatureCard(title = "车辆体检", summary = "已为你打开车辆体检", icon = "vehicle"),
        action = AssistantAction("h5Route", "inspection"),
    ),
    AssistantIntentRule(
        id = "intent-switch-vehicle",
        enabled = true,
        triggers = listOf("切换车辆", "更换车辆", "更换当前车辆", "换车", "换辆车", "我的车辆"),
        feature = AssistantFeatureCard(title = "我的车辆", summary = "请选择要切换的车辆", icon = "vehicle"),
        action = AssistantAction("h5Route", "myVehicles"),
    ),
    AssistantIntentRule(
        id = "intent-hotzone",
        enabled = true,
        triggers = listOf("热区", "订单"),
        feature = AssistantFeatureCard(title = "订单热区", summary = "已为你打开订单热区", icon = "hotzone"),
        action = AssistantAction("h5Route", "cbdMap"),
    ),
    AssistantIntentRule(
        id = "intent-repair-page",
        enabled = true,
        triggers = listOf("报修页面", "维修服务页面", "故障报修页面"),
        feature = AssistantFeatureCard(title = "报修服务", summary = "已为你打开报修页面", icon = "repair"),
        action = AssistantAction("h5Route", "repair"),
    ),
    AssistantIntentRule(
        id = "intent-repair-call",
        enabled = true,
        triggers = listOf("报修电话", "维修电话", "保修电话", "给维修", "联系维修", "联系保修"),
        feature = AssistantFeatureCard(title = "联系维修", summary = "为你打开系统拨号盘", icon = "phone"),
        action = AssistantAction("dial", phoneSource = "h5Context"),
    ),
    AssistantIntentRule(
        id = "intent-air",
        enabled = true,
        triggers = listOf("换气", "通风", "空气"),
        feature = AssistantFeatureCard(title = "车内换气", summary = "已为你打开车内服务", icon = "air"),
        action = AssistantAction("h5Route", "serviceCenter"),
    ),
)

/**
 * Targets home, which is the canonical id behind the legacy index alias.
 */
internal val defaultAssistantExitAction =
    AssistantAction(type = "h5Route", routeId = "home")
