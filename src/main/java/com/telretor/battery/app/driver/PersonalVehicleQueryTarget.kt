/*
 * Classifies a personal query's vehicle scope; every target except NONE needs the agent.
 */
package com.telretor.battery.app.driver

internal enum class PersonalVehicleQueryTarget {
    NONE,
    CURRENT_VEHICLE,
    SPECIFIC_VEHICLE,
    ACCOUNT_VEHICLES;

    val requiresAgent: Boolean get() = this != NONE
    val includesCurrentVehicleId: Boolean get() = this == CURRENT_VEHICLE
}
