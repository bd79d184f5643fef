/*
 * Maps an EngineKind to its RealtimeEngine implementation, giving each one the same client, config
 * and four callbacks so callers can switch engines without rewiring.
 */
package com.qualerix.livetranslate

import okhttp3.OkHttpClient

/** 종류 → 구현 매핑. 모든 엔진 구현은 RealtimeEngine이며 같은 인자로 생성된다. */
object Engines {
    fun create(
        kind: EngineKind,
        http: OkHttpClient,
        cfg: Cfg,
        onTokens: (List<SonioxToken>) -> Unit,
        onOpen: () -> Unit,
        onFatal: (String) -> Unit,
        onDrop: (String) -> Unit,
    ): RealtimeEngine = when (kind) {
        // The when is exhaustive over the enum, so a new EngineKind entry will not compile until
        // it has a branch.
        EngineKind.Soniox -> SonioxDirectSession(http, cfg, onTokens, onOpen, onFatal, onDrop)
        EngineKind.OpenAI -> OpenAiRealtimeEngine(http, cfg, onTokens, onOpen, onFatal, onDrop)
        EngineKind.Gemini -> GeminiLiveEngine(http, cfg, onTokens, onOpen, onFatal, onDrop)
    }
}
