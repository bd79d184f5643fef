/*
 * Stand-in for speech recognition and translation, which can't be had here. It turns the PCM it is
 * sent into words from the audio's own loudness: every loud 200 ms window is one word, chosen by
 * its level; a quiet stretch after words ends the sentence. A translation is the same words marked
 * with the target language code. Nothing is canned: every word comes from the audio.
 */
package com.qualerix.livetranslate.stubs

import kotlin.math.sqrt

class Speech(private val rate: Int, private val onWord: (String) -> Unit, private val onSentence: (List<String>) -> Unit) {
    private val window = rate / 5
    private val buf = ShortArray(window)
    private var filled = 0
    private var quiet = 0
    private val words = mutableListOf<String>()

    /** Feeds little-endian 16-bit mono samples. */
    @Synchronized
    fun feed(le: ByteArray, from: Int = 0) {
        var i = from
        while (i + 1 < le.size) {
            buf[filled++] = ((le[i].toInt() and 0xff) or (le[i + 1].toInt() shl 8)).toShort()
            i += 2
            if (filled == window) { step(); filled = 0 }
        }
    }

    private fun step() {
        var sum = 0.0
        for (s in buf) sum += s.toDouble() * s
        val rms = sqrt(sum / window)
        if (rms > LOUD) {
            quiet = 0
            val w = WORDS[((rms / 1000).toInt()) % WORDS.size]
            words += w
            onWord(w)
        } else if (words.isNotEmpty() && ++quiet >= 2) {
            onSentence(words.toList())
            words.clear()
            quiet = 0
        }
    }

    companion object {
        const val LOUD = 300.0
        private val WORDS = listOf("alpha", "bravo", "charlie", "delta", "echo", "foxtrot", "golf", "hotel")

        fun translate(word: String, target: String) = "$target:$word"
    }
}
