/*
 * Holds a set of theme colors, each resolved once at construction by passing either its dark or
 * its light string to Color.parseColor. The companion's of() reads the night flag from the current
 * configuration and builds the matching palette.
 */
package com.qualerix.livetranslate.phone

import android.content.Context
import android.content.res.Configuration

/**
 * 테마 색. 다크 모드 여부에 따라 고른다.
 */
class Palette(dark: Boolean) {
    val bg:        Int = c(dark, "", "")
    val surface:   Int = c(dark, "", "")
    val line:      Int = c(dark, "", "")
    val accent:    Int = c(dark, "", "")
    val text:      Int = c(dark, "", "")
    val muted:     Int = c(dark, "", "")
    val faint:     Int = c(dark, "", "")
    val scrim:     Int = c(dark, "", "")
    val onAccent:  Int = c(dark, "", "")
    val danger:    Int = c(dark, "", "")

    private fun c(dark: Boolean, d: String, l: String) =
        android.graphics.Color.parseColor(if (dark) d else l)

    companion object {
        fun of(context: Context): Palette {
            // Only the night bits of uiMode are compared, so any value other than night-yes
            // (including undefined) selects the light colors.
            val night = (context.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            return Palette(night)
        }
    }
}
