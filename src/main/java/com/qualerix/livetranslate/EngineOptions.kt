package com.qualerix.livetranslate

/** 엔진 선택(EngineKind)과 별개인 엔진 공통 옵션 플래그. */
object EngineOptions {
    /** 화자 분리 여부. */
    @Volatile var diarize: Boolean = false
}
