/*
 * Resolves the key and model an engine session needs, preferring a stored key and otherwise asking
 * the relay, then folds each HTTP outcome or exception into a KeyResult.
 */
package com.qualerix.livetranslate

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** 엔진별 자격 해석 — 직결 키 우선, 없으면 릴레이 POST /engine-key.
 *  블로킹 호출(`http.newCall.execute`). 캐시 없음(매 호출 라운드트립). 오류 매핑: 401/403 = 영구
 *  인증 실패(→ Fatal), 503 = 릴레이에 해당 엔진 키 없음(→ Fatal), 기타 실패 = 일시(→ Fail). */
object EngineCredentials {
    fun fetch(
        http: OkHttpClient,
        kind: EngineKind,
        storedKey: String,
        relayUrl: String,
        relayToken: String,
    ): KeyResult {
        // A stored key skips the network entirely and is paired with the engine's default model.
        if (storedKey.isNotEmpty()) return KeyResult.Ok(storedKey, kind.defaultModel)
        if (relayUrl.isEmpty()) return KeyResult.Fatal("키 없음")
        return try {
            // Trailing slashes are trimmed, so "base/" and "base" both post to "base/engine-key";
            // for OpenAI the body is {"engine":"openai"}.
            val req = Request.Builder()
                .url("${relayUrl.trimEnd('/')}/engine-key")
                .post(
                    JSONObject().put("engine", kind.name.lowercase())
                        .toString()
                        .toRequestBody("application/json".toMediaType()),
                )
            if (relayToken.isNotEmpty()) req.header("x-relay-token", relayToken)
            http.newCall(req.build()).execute().use { r ->
                val body = r.body?.string().orEmpty()
                // The 401/403 and 503 checks must come before isSuccessful, or those permanent
                // failures would be reported as a transient Fail.
                when {
                    r.code == 401 || r.code == 403 -> KeyResult.Fatal("릴레이 인증 실패 ${r.code}")
                    r.code == 503 -> KeyResult.Fatal("릴레이에 ${kind.label} 키 없음")
                    !r.isSuccessful -> KeyResult.Fail("자격 발급 HTTP ${r.code}")
                    else -> {
                        val j = JSONObject(body)
                        // optString returns empty for a missing field, so "api_key" is tried after
                        // "key", and a missing model falls back to the default.
                        val key = j.optString("key").ifEmpty { j.optString("api_key") }
                        if (key.isEmpty()) KeyResult.Fail("자격 없음")
                        else KeyResult.Ok(key, j.optString("model").ifEmpty { kind.defaultModel })
                    }
                }
            }
        } catch (e: Exception) {
            // Network errors and malformed JSON in a success body both end up here as a transient
            // Fail.
            KeyResult.Fail(e.message ?: e.javaClass.simpleName)
        }
    }
}
