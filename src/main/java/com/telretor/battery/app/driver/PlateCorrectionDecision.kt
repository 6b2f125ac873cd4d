/*
 * Lists the four outcomes a plate correction can reach.
 */
package com.telretor.battery.app.driver

internal enum class PlateCorrectionDecision {
    NONE,
    AUTO_CORRECT,
    CONFIRM,
    RETRY
}
