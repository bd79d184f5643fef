/*
 * Names a realtime transcription session. make builds a single prompt from the transcript and its
 * context. It asks OpenAI when that key is present, then Gemini when that key is present, and
 * cleans any reply down to one short line. Otherwise it falls back to a calendar name or the first
 * sentence. Both network calls use blocking execute, so make blocks the calling thread until each
 * request finishes.
 */
package com.qualerix.livetranslate.phone

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Realtime session naming.
 *
 * Transcript = source + target (each already stored per-sentence), so the only thing to *make* is a
 * name. LLM first (OpenAI key, then Gemini key), falling back to the calendar context or the
 * session's first sentence.
 */
object TranscriptTitle {

    const val OPENAI_MODEL = ""
    const val GEMINI_MODEL = "gemini-3.5-flash-lite"
    private val JSON = "application/json".toMediaType()
    const val MAX_INPUT = 4000 // chars of transcript sent to the model

    /**
     * title is the name to show; source records which path produced it, such as "calendar" or
     * "first" from fallback.
     */
    data class Result(val title: String, val source: String)

    /** Target-side text joined for the LLM (falls back to source if no translation). */
    fun input(tr: TranscriptStore.Transcript): String {
        val sb = StringBuilder()
        for (s in tr.sentences) {
            val line = s.tgt.ifEmpty { s.src }
            // The count includes the newline appended after each line. The loop stops at the first
            // sentence that would overflow rather than skipping it. For example, 3990 chars used
            // plus a 20-char line gives 4011 > 4000, which ends the loop. A first sentence longer
            // than MAX_INPUT yields empty input.
            if (sb.length + line.length + 1 > MAX_INPUT) break
            sb.append(line).append('\n')
        }
        /**
         * trim removes the trailing newline left by the last append.
         */
        return sb.toString().trim()
    }

    /** One shared prompt for OpenAI and Gemini. */
    fun prompt(tr: TranscriptStore.Transcript, languageName: String) =
        "다음은 대화 전사입니다. 대화의 주제를 " + languageName + " 15자 안팎 한 줄로 쓰세요. " +
            "따옴표·마침표·설명 없이 주제만 답하세요." +
            (if (tr.context.isBlank()) "" else tr.context) + "\n\n" + input(tr)

    /** Keep the first non-blank line a model returns; clamp length. */
    fun clean(raw: String): String =
        raw.trim().lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
            .replace(Regex("", RegexOption.IGNORE_CASE), "")
            .trim().trim(*charArrayOf()).trimEnd(*charArrayOf()).trim().take(40)

    /** Calendar event name from the context, else the first sentence — the "no LLM title" fallback. */
    fun fallback(tr: TranscriptStore.Transcript): Result {
        // Takes the context up to the first comma or middle dot as the event name, so "Standup,
        // 10:00" gives "Standup". A blank context gives an empty name and falls through to the
        // first sentence.
        val cal = tr.context.substringBefore(',').substringBefore('·').trim()
        if (cal.isNotEmpty()) return Result(cal.take(30), "calendar")
        // Prefers the first sentence's translation, else its source. With no sentences the title
        // is empty and source is "first".
        val raw = tr.sentences.firstOrNull()?.let { it.tgt.ifEmpty { it.src } } ?: ""
        val t = if (raw.length > 30) raw.take(30) + "" else raw
        return Result(t, "first")
    }

    /** LLM (OpenAI key, then Gemini key) → fallback. */
    fun make(
        http: OkHttpClient,
        tr: TranscriptStore.Transcript,
        languageName: String,
        openAiKey: String,
        geminiKey: String,
        useLlm: Boolean,
    ): Result {
        // An empty transcript never reaches the network. make also falls back when both keys are
        // empty or every reply cleans to an empty string.
        if (useLlm && tr.sentences.isNotEmpty()) {
            val p = prompt(tr, languageName)
            // runCatching turns IO errors, JSON errors and the error() raised on a non-2xx status
            // into null, so the Gemini attempt still runs.
            if (openAiKey.isNotEmpty()) runCatching { openAi(http, openAiKey, p) }.getOrNull()?.let(::clean)
                ?.takeIf { it.isNotEmpty() }?.let { return Result(it, "") }
            if (geminiKey.isNotEmpty()) runCatching { gemini(http, geminiKey, p) }.getOrNull()?.let(::clean)
                ?.takeIf { it.isNotEmpty() }?.let { return Result(it, "") }
        }
        return fallback(tr)
    }

    @Throws(IOException::class, JSONException::class)
    fun openAi(http: OkHttpClient, key: String, prompt: String): String {
        val body = JSONObject()
            .put("model", OPENAI_MODEL).put("input", prompt)
            .put("reasoning", JSONObject().put("effort", ""))
            .put("max_output_tokens", 400)
        val req = Request.Builder().url("https://api.openai.com/v1/responses")
            .header("Authorization", "Bearer $key")
            .post(body.toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().use { r ->
            val j = JSONObject(r.body?.string().orEmpty())
            // The body is parsed before the status check, so a non-JSON error body raises
            // JSONException instead of this message. make catches either one.
            if (!r.isSuccessful) error("openai ${r.code}")
            // Prefers top-level output_text. Otherwise it returns the first non-empty text found
            // across the content items of each output entry, or an empty string, which make treats
            // as no title.
            j.optString("output_text").takeIf { it.isNotEmpty() }?.let { return it }
            val out = j.optJSONArray("output") ?: return ""
            for (i in 0 until out.length()) {
                val content = out.getJSONObject(i).optJSONArray("content") ?: continue
                for (k in 0 until content.length()) {
                    content.getJSONObject(k).optString("text").takeIf { it.isNotEmpty() }?.let { return it }
                }
            }
            return ""
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun gemini(http: OkHttpClient, key: String, prompt: String): String {
        val body = JSONObject().put(
            "contents",
            JSONArray().put(JSONObject().put("parts", JSONArray().put(JSONObject().put("text", prompt)))),
        )
        val req = Request.Builder()
            .url("https://generativelanguage.googleapis.com/v1beta/models/$GEMINI_MODEL:generateContent")
            .header("x-goog-api-key", key)
            .post(body.toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().use { r ->
            val j = JSONObject(r.body?.string().orEmpty())
            if (!r.isSuccessful) error("gemini ${r.code}")
            // Reads only the first candidate. A missing field at any level gives an empty string.
            val parts = j.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")
                ?.optJSONArray("parts") ?: return ""
            // Joins the text of all parts with no separator; a part without text contributes
            // nothing.
            return (0 until parts.length()).joinToString("") { parts.getJSONObject(it).optString("text") }
        }
    }

}
