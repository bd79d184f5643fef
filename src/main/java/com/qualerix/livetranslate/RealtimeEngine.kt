package com.qualerix.livetranslate

import okhttp3.Response

/**
 * A realtime speech engine fed with PCM audio.
 */
interface RealtimeEngine {
    fun connect(key: String, model: String)
    /**
     * Each element is one signed 16-bit PCM sample.
     */
    fun sendPcm(pcm: ShortArray)
    /** Total bytes sent so far. */
    val bytesSent: Long
    val gain: Double
    fun abort()
}

/**
 * A WebSocket failure reported as "<name> ws [code ]<message>": a handshake rejection (400, 401,
 * 403, 404) is fatal; any other code, or none (0, as on a network loss), is a drop.
 */
internal fun wsFailure(name: String, t: Throwable, response: Response?, onFatal: (String) -> Unit, onDrop: (String) -> Unit) {
    val code = response?.code ?: 0
    val reason = "$name ws ${if (code > 0) "$code " else ""}${t.message ?: t.javaClass.simpleName}"
    when (code) {
        400, 401, 403, 404 -> onFatal(reason)
        else -> onDrop(reason)
    }
}
