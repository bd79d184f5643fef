/*
 * Groups finished caption entries with the source and target text that are still open.
 */
package com.qualerix.livetranslate

data class CaptionInput(
    val closed: List<CaptionEntry>,
    val openSrc: String,
    val openTgt: String,
    val closedCount: Int
)
