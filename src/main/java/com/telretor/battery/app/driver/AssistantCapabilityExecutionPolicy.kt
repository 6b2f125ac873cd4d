/*
 * Allows automatic execution only for enabled capabilities whose policy is "auto". Among those,
 * dial actions always qualify, and h5Route actions qualify only for listed route ids.
 */
package com.telretor.battery.app.driver

object AssistantCapabilityExecutionPolicy {
  // H5 routes that may be opened automatically.
  private val readOnlyAutoRouteIds = setOf(
    "chargingStations",
    "battery",
    "inspection",
    "myVehicles",
    "cbdMap",
    "serviceCenter",
    "repair"
  )

  fun mayAutoExecute(capability: AssistantCapability): Boolean {
    if (!capability.enabled || capability.executionPolicy != "auto") return false
    return when (capability.action.type) {
      "dial" -> true
      "h5Route" -> capability.action.routeId in readOnlyAutoRouteIds
      else -> false
    }
  }
}
