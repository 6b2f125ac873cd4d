/*
 * Picks the first screen on a cold start: the assistant when a valid driver session exists,
 * otherwise login.
 */
package com.telretor.battery.app.driver

internal object AppLaunchNavigation {
    const val HOME_ROUTE_ID = "home"

    enum class Destination {
        ASSISTANT,
        LOGIN,
    }

    fun coldStartDestination(hasValidDriverSession: Boolean): Destination =
        if (hasValidDriverSession) Destination.ASSISTANT else Destination.LOGIN
}
