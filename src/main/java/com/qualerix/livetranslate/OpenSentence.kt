package com.qualerix.livetranslate

/**
 * One live utterance: the source sentence and its translation.
 */
data class OpenSentence(
    val src: String = "",
    val srcTentative: String = "",   // tentative, still-correctable source tail
    val tgt: String = "",
)
