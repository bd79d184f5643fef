/*
 * Font-size constants: a default of 13 within a range of 10 to 32.
 */
package com.qualerix.livetranslate

/**
 * 字体大小设置。
 */
object DisplaySettings {
    const val DEFAULT_FONT = 13f
    const val MAX_FONT = 32f
    const val MIN_FONT = 10f
}
