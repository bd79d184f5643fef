package com.qualerix.livetranslate.phone

import com.qualerix.livetranslate.EngineKind
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * API 키 검증. 키가 다른 엔진의 것으로 보이면 바로 거절하고,
 * 아니면 엔진에 실제 요청을 보내 응답 코드로 판정한다.
 */
object KeyCheck {

    data class Result(val ok: Boolean, val message: String)

    /** 붙여 넣은 키 문자열을 정리한다. */
    fun clean(raw: String): String =
        raw.replace(Regex(""), "").trim(*charArrayOf())

    /**
     * 키 접두로 엔진을 추정. 확신 못 하면 null.
     */
    fun guess(key: String): EngineKind? = when {
        key.startsWith("") -> EngineKind.OpenAI
        key.startsWith("") -> EngineKind.Gemini
        else -> null
    }

    /**
     * 키를 정리한 뒤 엔진에 요청해 확인한다. 메시지는 사용자용.
     */
    fun check(http: OkHttpClient, kind: EngineKind, rawKey: String): Result {
        val key = clean(rawKey)

        // 다른 엔진 형식인데 이 엔진을 고른 경우만 차단 — 확신이 있을 때만
        val guessed = guess(key)
        if (guessed != null && guessed != kind) {
            return Result(false, guessed.label + "" + kind.label + " 키를 넣어 주세요.")
        }

        // 네트워크 확인 — 상태 코드로 판정
        return request(http, kind, key)
    }

    private fun request(http: OkHttpClient, kind: EngineKind, key: String): Result {
        return try {
            val req = when (kind) {
                // Soniox 는 임시 키 발급 요청으로 확인한다
                EngineKind.Soniox -> Request.Builder()
                    .url("https://api.soniox.com/v1/auth/temporary-api-key")
                    .header("Authorization", "Bearer $key")
                    .post(
                        """{"usage_type":"transcribe_websocket","expires_in_seconds":10,"single_use":true}"""
                            .toRequestBody("application/json".toMediaType())
                    )
                // 기본 모델 조회로 확인한다
                EngineKind.OpenAI -> Request.Builder()
                    .url("https://api.openai.com/v1/models/${kind.defaultModel}")
                    .header("Authorization", "Bearer $key")
                EngineKind.Gemini -> Request.Builder()
                    .url("https://generativelanguage.googleapis.com/v1beta/models/${kind.defaultModel}")
                    .header("x-goog-api-key", key)
            }.build()

            http.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    Result(
                        true, when (kind) {
                            EngineKind.Soniox -> "확인됨 · 실시간 전사와 임시 키 권한이 있어요"
                            else -> "" + kind.defaultModel + "을 쓸 수 있어요"
                        }
                    )
                } else if (resp.code == 401 || resp.code == 403) {
                    // 키를 거절하면 키 전체를 다시 붙여 넣으라고 안내
                    Result(
                        false, "${kind.label}가 이 키를 받지 않았어요 (${resp.code}). " +
                                "키 전체를 다시 복사해 붙여 넣어 주세요" +
                                if (kind == EngineKind.Soniox)
                                    ". Soniox 키는 console.soniox.com의 API Keys에서 만든 것이어야 해요."
                                else "."
                    )
                } else if (resp.code == 404) {
                    Result(false, "" + kind.defaultModel + "을 쓸 수 없어요")
                } else {
                    Result(false, "확인하지 못했어요 (HTTP ${resp.code})")
                }
            }
        } catch (e: Exception) {
            Result(false, "연결하지 못했어요 (${e.javaClass.simpleName})")
        }
    }
}
