/*
 * Sends one chat-completions request per new sentence and asks for a JSON object whose "current"
 * field holds the new translation and whose "prev" field holds a possibly corrected previous
 * translation. systemPrompt sets the task, the language names, the rules for keeping an on-screen
 * draft unchanged and an optional situation. userPrompt packs at most two earlier pairs, the
 * previous pair, the new source and any draft, with each text clipped to 500 characters. refine
 * posts them synchronously with a 15-second call timeout, pulls out the first choice's content and
 * hands it to parse, which tolerates non-JSON replies and keeps the on-screen previous translation
 * when none comes back. A failed HTTP status or empty content throws, so callers must catch
 * exceptions.
 */
package com.qualerix.livetranslate

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Refinement pass through the OpenAI chat completions API. Returns two
 * things: the NEW sentence's translation, and a corrected translation of
 * the PREVIOUS sentence when this context showed it was wrong.
 * Strict JSON so both come back in one call; conversation kept small.
 */
class OpenAiRefiner(
    base: OkHttpClient,
    private val key: String,
    private val model: String = MODEL,
) : Refiner {
    /**
     * The derived client shares base's connection pool and dispatcher but caps the whole call,
     * including the body read, at 15 seconds.
     */
    private val http: OkHttpClient = base.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    companion object {
        const val MODEL = "gpt-6-luna"
        private const val URL = "https://api.openai.com/v1/chat/completions"
        private val JSON = "application/json".toMediaType()
        // Longest text taken from any single prompt field.
        private const val MAX_TEXT_CHARS = 500

        /** English display name for a language code ("ko-KR" ->
         *  "Korean"), or null if unparseable. */
        fun languageName(code: String): String? {
            // Only the part before the first hyphen counts, lowercased, so "ko-KR" becomes "ko",
            // and anything other than 2 or 3 letters returns null.
            val c = code.split('-').first().lowercase()
            if (!c.matches(Regex("^[a-z]{2,3}$"))) return null
            val name = java.util.Locale(c).getDisplayLanguage(java.util.Locale.ENGLISH)
            // Locale echoes back the code itself when it has no English name, so "xx" yields "xx",
            // which equals c and returns null.
            return name.takeIf { it.isNotEmpty() && it.lowercase() != c }
        }

        // Applied to every text field in the user prompt, so a single long sentence cannot inflate
        // the request.
        private fun clip(s: String): String = s.take(MAX_TEXT_CHARS)

        fun systemPrompt(r: RefineRequest): String {
            // Explicit language names rather than bare codes.
            val source = languageName(r.source) ?: "the source language"
            // An unknown source falls back to a generic phrase, while an unknown target keeps its
            // raw code, so the target language is still named.
            val target = languageName(r.target) ?: r.target
            // The situation is capped at 300 characters and appended only when non-empty.
            val scene = r.situation.take(300)
            return "You are a live interpreter for smart-glasses captions, " +
                "translating $source speech into natural $target. " +
                "Input comes from streaming speech recognition, sentence by " +
                "sentence, and may contain recognition errors or a sentence " +
                "split in the middle; translate the most plausible meaning. " +
                "Return JSON: {\"current\": \"<translation of NEW>\", " +
                "\"prev\": \"<translation of PREV>\"}. " +
                "For \"prev\": keep the existing translation word for word " +
                "unless NEW shows it was wrong or incomplete (e.g. NEW " +
                "continues PREV's sentence, resolves a pronoun, or corrects " +
                "a misheard word); then return the corrected translation. " +
                "If there is no PREV, return \"prev\": \"\". Do not merge " +
                "NEW's content into \"prev\"; translate each in its own field. " +
                "If a NEW draft translation is given, it is already on " +
                "screen: return it unchanged, character for character, " +
                "unless it mistranslates the meaning, misses part of NEW, " +
                "or reads wrong in context. Never change it for style or " +
                "word choice alone." +
                (if (scene.isNotEmpty())
                    " The wearer described the current situation as: " +
                        "\"$scene\". Use it to resolve names, terms and " +
                        "ambiguous words."
                else "")
        }

        fun userPrompt(r: RefineRequest): String {
            // With five context pairs, only the last two are sent, numbered 1 and 2; an empty
            // translation shows as "(pending)" and no context shows as "(none)".
            val ctx = r.context.takeLast(2)
            val ctxText = if (ctx.isEmpty()) "(none)"
            else ctx.mapIndexed { i, (s, t) ->
                "${i + 1}. ${clip(s)}\n   -> ${clip(t).ifEmpty { "(pending)" }}"
            }.joinToString("\n")
            // When prev is null, both PREV lines read "(none)"; the draft line appears only when
            // the draft is non-empty.
            return "Earlier context:\n$ctxText" +
                "\n\nPREV source: ${r.prev?.let { clip(it.first) } ?: "(none)"}" +
                "\nPREV current translation: ${r.prev?.let { clip(it.second).ifEmpty { "(pending)" } } ?: "(none)"}" +
                "\n\nNEW source: ${clip(r.src)}" +
                (if (r.draft.isNotEmpty()) "\nNEW draft translation (on screen): ${clip(r.draft)}" else "")
        }

        fun parse(content: String, prev: Pair<String, String>?): RefineResult {
            // If content is not JSON, json is null and the whole trimmed content becomes current;
            // valid JSON without "current" gives "".
            val json = runCatching { JSONObject(content) }.getOrNull()
            val curr = (json?.optString("current") ?: content).trim()
            // A prev the model omitted or left empty keeps what is on screen;
            // without a PREV the result is "".
            val prevOut = if (prev != null)
                // For example, with prev ("a", "b") and a reply of {"current":"Hi"}, the missing
                // prev becomes "" and falls back to "b".
                json?.optString("prev")?.trim().orEmpty()
                    .ifEmpty { prev.second }
            else ""
            return RefineResult(curr, prevOut)
        }
    }

    override fun refine(r: RefineRequest): RefineResult {
        val body = JSONObject()
            .put("model", model)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", systemPrompt(r)))
                .put(JSONObject().put("role", "user").put("content", userPrompt(r))))
            .put("response_format", JSONObject().put("type", "json_object"))
        val req = Request.Builder()
            .url(URL)
            .header("Authorization", "Bearer $key")
            .post(body.toString().toRequestBody(JSON))
            .build()
        // use closes the response on every path; the body is read before the status check, and
        // error throws IllegalStateException, which the caller receives.
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) error("OpenAI HTTP ${resp.code}")
            // A missing choices array, first choice, message or content all collapse to "" and
            // lead to the empty-content error.
            val content = JSONObject(text).optJSONArray("choices")
                ?.optJSONObject(0)?.optJSONObject("message")
                ?.optString("content")?.trim().orEmpty()
            if (content.isEmpty()) error("빈 응답")
            return parse(content, r.prev)
        }
    }
}
