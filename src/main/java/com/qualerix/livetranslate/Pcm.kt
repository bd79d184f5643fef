/*
 * Converts 16-bit PCM: 3:2 linear-interpolation upsampling, and little-endian byte output with
 * gain, rounding and clamping.
 */
package com.qualerix.livetranslate

// 3:2 up-resample 16kHz -> 24kHz by linear interpolation.
fun resample16to24(pcm: ShortArray): ShortArray {
    val out = ShortArray(pcm.size * 3 / 2)
    for (i in out.indices) {
        // Input position is 2i/3; e.g. i=4 gives 2.667, weighting pcm[2] by a third and pcm[3] by
        // two thirds.
        val pos = i * 2.0 / 3.0
        val a = pos.toInt().coerceAtMost(pcm.size - 1)
        val b = (a + 1).coerceAtMost(pcm.size - 1)
        val f = pos - a
        out[i] = (pcm[a] * (1 - f) + pcm[b] * f).toInt().toShort()
    }
    return out
}

fun ShortArray.toLeBytes(gain: Double = 1.0): ByteArray {
    val b = ByteArray(size * 2)
    for (k in indices) {
        val s = Math.round(this[k] * gain).coerceIn(-32768L, 32767L).toInt()
        b[k * 2] = (s and 0xFF).toByte(); b[k * 2 + 1] = ((s shr 8) and 0xFF).toByte()
    }
    return b
}
