package com.qualerix.livetranslate

/**
 * One rendered caption row. [tone] selects how the row is drawn.
 * [speaker] is an optional label carried separately from [text].
 */
data class CaptionLine(val text: String, val tone: Tone, val speaker: String = "")
