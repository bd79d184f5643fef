package com.qualerix.livetranslate

/** Everything a refinement call needs. */
data class RefineRequest(
    val src: String,
    val draft: String,
    val prev: Pair<String, String>?,   // optional (source, translation) pair of the previous segment
    val context: List<Pair<String, String>>,
    val source: String,
    val target: String,
    val situation: String,
)
