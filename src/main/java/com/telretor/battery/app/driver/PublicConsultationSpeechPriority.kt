/*
 * Enumerates three priority levels, declared in order from NONE to SAFETY.
 */
package com.telretor.battery.app.driver

internal enum class PublicConsultationSpeechPriority {
    NONE,
    NORMAL,
    SAFETY,
}
