/*
 * Declares five tone values; the enum holds no data or behavior.
 */
package com.qualerix.livetranslate

enum class Tone { Blank, Old, Recent, Open, Source }
