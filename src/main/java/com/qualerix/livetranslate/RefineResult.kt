package com.qualerix.livetranslate

/** A refinement result: the current caption and the corrected previous one. */
data class RefineResult(val current: String, val prev: String)
