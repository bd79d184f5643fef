package com.qualerix.livetranslate

/**
 * 已关句。[src] 关句后不变；[tgt] 可被后处理改写。
 */
class ClosedSentence(
    val id: Int,
    val src: String,
    var tgt: String,
    val srcLang: String = "",
    var locked: Boolean = false,
    var revised: Boolean = false,
    var translated: Boolean = false,
    /** 说话人标记。 */
    val speaker: String = "",
    /** 关句时间戳。 */
    val closedAt: Long = System.currentTimeMillis(),
)
