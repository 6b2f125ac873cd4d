/*
 * Pairs a vehicle query target with an optional vehicle id override and exposes the target's two
 * flags.
 */
package com.telretor.battery.app.driver

internal data class PersonalVehicleQueryScope(
    val target: PersonalVehicleQueryTarget,
    val trustedVehicleIdOverride: String? = null
) {
    val requiresAgent: Boolean get() = target.requiresAgent
    val includesCurrentVehicleId: Boolean get() = target.includesCurrentVehicleId
}
