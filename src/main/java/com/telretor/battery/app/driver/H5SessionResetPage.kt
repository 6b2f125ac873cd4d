/*
 * Pairs reset HTML with the origin URL it must load under.
 */
package com.telretor.battery.app.driver

internal data class H5SessionResetPage(
    val baseUrl: String,
    val html: String,
)
