package com.qualerix.livetranslate

// Target language: its code and display label.
data class Target(val code: String, val label: String)
