package com.qualerix.livetranslate

/** 실시간 번역 엔진 선택 — 표시 라벨과 기본 모델을 가진다. 이름으로 조회되므로 이름은 안정 식별자다. */
enum class EngineKind(val label: String, val defaultModel: String) {
    /**
     * Names are matched case-sensitively in of() and sent lowercased as the relay's engine field.
     */
    Soniox("Soniox", "stt-rt-v6"),
    OpenAI("OpenAI", "gpt-realtime-2.1"),
    Gemini("Gemini", "gemini-3.5-live-translate-preview"),
    ;

    companion object {
        /** 이름이 일치하는 엔진, 없으면 Soniox. */
        fun of(name: String): EngineKind = entries.firstOrNull { it.name == name } ?: Soniox
    }
}
