package com.qualerix.livetranslate

/** 안경의 현재 상태 — 모드, 대상, 컨텍스트. */
data class GlassesState(val mode: Mode, val target: String, val ctx: String)
