/*
 * Pairs a source text with its target text and an optional speaker.
 */
package com.qualerix.livetranslate

data class CaptionEntry(val src: String, val tgt: String, val speaker: String = "")
