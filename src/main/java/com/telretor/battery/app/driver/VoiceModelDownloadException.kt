/*
 * An IOException that carries a classified download failure and reuses its message.
 */
package com.telretor.battery.app.driver

import java.io.IOException

class VoiceModelDownloadException(
    val failure: VoiceModelDownloadFailure,
    cause: Throwable? = null
) : IOException(failure.message, cause)
