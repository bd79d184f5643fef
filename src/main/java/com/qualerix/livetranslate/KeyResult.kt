package com.qualerix.livetranslate

sealed class KeyResult {
    /**
     * When built by EngineCredentials.fetch, key and model are never empty.
     */
    data class Ok(val key: String, val model: String) : KeyResult()

    /** 영구 실패 — 재시도 무의미(예: 릴레이 401). */
    data class Fatal(val reason: String) : KeyResult()

    /** 일시적 실패. */
    data class Fail(val reason: String) : KeyResult()
}
