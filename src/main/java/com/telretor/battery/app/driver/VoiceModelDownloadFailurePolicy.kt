/*
 * Turns HTTP statuses and thrown exceptions into VoiceModelDownloadFailure values, each with a
 * stable code, a retry flag and a Chinese message for the user.
 */
package com.telretor.battery.app.driver

import java.io.IOException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

object VoiceModelDownloadFailurePolicy {
    fun forHttpStatus(resource: String, status: Int): VoiceModelDownloadFailure {
        // 408, 425, 429 and any 5xx count as transient and retryable; every other status is
        // rejected. For example, 503 for resource "manifest" gives code "manifest_http_transient"
        // with retryable true, and 404 gives "manifest_http_rejected" with retryable false.
        val transient = status in setOf(408, 425, 429) || status in 500..599
        val outcome = if (transient) "transient" else "rejected"
        return VoiceModelDownloadFailure(
            code = "${resource}_http_$outcome",
            retryable = transient,
            message = if (resource == "manifest") {
                "语音模型清单请求失败（HTTP $status）"
            } else {
                "语音模型文件下载失败（HTTP $status）"
            }
        )
    }

    /**
     * Branch order matters because most of these types are IOException subclasses.
     * VoiceModelDownloadException keeps its own failure, and timeout, host, connect, TLS and
     * protocol errors are matched before the generic SocketException/IOException branch. Argument
     * and state errors map to an invalid manifest or directory.
     */
    fun fromException(error: Exception): VoiceModelDownloadFailure = when (error) {
        is VoiceModelDownloadException -> error.failure
        is SocketTimeoutException -> VoiceModelDownloadFailure(
            "network_timeout",
            retryable = true,
            message = "语音模型下载超时"
        )
        is UnknownHostException, is ConnectException -> VoiceModelDownloadFailure(
            "network_unreachable",
            retryable = true,
            message = "语音模型服务暂时不可达"
        )
        is SSLHandshakeException, is SSLPeerUnverifiedException -> VoiceModelDownloadFailure(
            "tls_validation_failed",
            retryable = false,
            message = "语音模型服务证书校验失败"
        )
        is ProtocolException -> VoiceModelDownloadFailure(
            "http_protocol_invalid",
            retryable = false,
            message = "语音模型服务协议无效"
        )
        is SocketException, is IOException -> VoiceModelDownloadFailure(
            "network_interrupted",
            retryable = true,
            message = "语音模型下载连接中断"
        )
        is IllegalArgumentException, is IllegalStateException -> VoiceModelDownloadFailure(
            "manifest_invalid",
            retryable = false,
            message = "语音模型清单或本地目录无效"
        )
        else -> VoiceModelDownloadFailure(
            "unexpected_failure",
            retryable = false,
            message = "语音模型更新失败"
        )
    }
}
