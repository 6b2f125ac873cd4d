/*
 * Result of an update check: no update, an available DownloadedAppUpdate, or a failure with a
 * reason.
 */
package com.telretor.battery.app.driver

internal sealed class AppUpdateCheckResult {
    object NoUpdate : AppUpdateCheckResult()

    data class UpdateAvailable(val update: DownloadedAppUpdate) : AppUpdateCheckResult()

    data class Failed(val reason: String) : AppUpdateCheckResult()
}
