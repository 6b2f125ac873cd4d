package com.telretor.battery.app.driver

/** Guards switching the active edge model directory and its stored record. */
internal object EdgeModelActivationLock {
    val monitor = Any()
}
