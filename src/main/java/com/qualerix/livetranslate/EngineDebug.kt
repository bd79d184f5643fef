package com.qualerix.livetranslate

/** 선택 엔진 호출/응답 로그 훅. 기본 null — 설정되지 않으면 로그를 남기지 않는다. */
object EngineDebug {
    /**
     * Volatile so that a hook set from another thread becomes visible.
     */
    @Volatile
    var log: ((String) -> Unit)? = null
}
