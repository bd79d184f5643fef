/*
 * Derives a gain from each PCM buffer so that speech loudness, tracked across calls, lands near an
 * RMS of 6000.
 */
package com.qualerix.livetranslate

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** 自動增益：noise floor = 第 20 百分位數，閾值 = max(floor×2.8, 3)，
 *  語音 RMS(r>閾,EMA .95/.05) → gain = 6000/語音RMS，clamp 1..400。 */
class AutoGain {
    private var level = 0.0
    var gain = 1.0
        private set

    fun update(pcm: ShortArray) {
        val frame = 320
        val rms = ArrayList<Double>()
        var i = 0
        while (i + frame <= pcm.size) {
            var s = 0.0
            for (j in i until i + frame) s += pcm[j].toDouble() * pcm[j]
            rms.add(sqrt(s / frame)); i += frame
        }
        if (rms.isEmpty()) return
        val sorted = rms.sorted()
        // With 25 frames of 320 samples, index 5 picks the sixth-quietest frame RMS as the noise
        // floor.
        val floor = sorted[min(sorted.size - 1, (sorted.size * 0.2).toInt())]
        val thr = max(floor * 2.8, 3.0)
        // The level starts from the first speech frame and is then smoothed; buffers with no
        // speech leave the gain unchanged.
        for (r in rms) if (r > thr) level = if (level > 0) level * 0.95 + r * 0.05 else r
        if (level > 0) gain = (6000.0 / level).coerceIn(1.0, 400.0)
    }
}
