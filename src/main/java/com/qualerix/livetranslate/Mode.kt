/*
 * Lists the four modes that GlassesState holds in its mode field.
 */
package com.qualerix.livetranslate

enum class Mode { Dictation, Translate, Both, Off }
