package com.qualerix.livetranslate

// One piece of original or translated text, interim or final.
data class SonioxToken(
    val text: String,
    val isFinal: Boolean,
    val isTranslation: Boolean,
    val endMs: Long = 0,
    val language: String = "",
    val status: String = "",
    val speaker: String = ""
)
