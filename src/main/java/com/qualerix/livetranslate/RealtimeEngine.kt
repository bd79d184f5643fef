package com.qualerix.livetranslate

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
