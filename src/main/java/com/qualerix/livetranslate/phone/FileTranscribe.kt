package com.qualerix.livetranslate.phone

import com.qualerix.livetranslate.ClosedSentence
import com.qualerix.livetranslate.SonioxSegmenter
import com.qualerix.livetranslate.SonioxToken
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Soniox 파일 전사 결과를 시간 있는 문장 대사로 만든다. 토큰을 [SonioxSegmenter] 로 보내고,
 * 원문→번역 쌍을 start_ms 와 함께 묶는다.
 */
object FileTranscribe {

    /** 파일 전사 모델. */
    const val MODEL = "stt-async-v6"

    data class Token(val startMs: Long, val t: SonioxToken)
    data class Sentence(val startMs: Long, val src: String, val tgt: String, val spk: String)

    fun parseTokens(transcript: JSONObject): List<Token> {
        /**
         * A missing tokens array yields an empty list.
         */
        val arr = transcript.optJSONArray("tokens") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val v = arr.getJSONObject(i)
            Token(
                v.optLong("start_ms"),
                SonioxToken(
                    text = v.optString("text"),
                    isFinal = true,
                    isTranslation = v.optString("translation_status") == "translation",
                    endMs = v.optLong("end_ms"),
                    language = v.optString("language"),
                    status = v.optString("translation_status"),
                    // null 화자는 빈 문자열로.
                    speaker = if (v.isNull("speaker")) "" else v.optString("speaker"),
                ),
            )
        }
    }

    /**
     * 토큰을 문장 청크로 묶고 원문·번역을 start_ms 와 함께 페어링.
     */
    fun toSentences(tokens: List<Token>): List<Sentence> {
        // Pairs a closed sentence with the start time its open chunk had.
        data class Closed(val s: ClosedSentence, val at: Long)

        val out = mutableListOf<Sentence>()
        val closed = mutableListOf<Closed>()
        var openAt: Long? = null
        var turnSpk: String? = null // 현재 발화 턴의 화자
        // onClosed fires inside onTokens or flush. Clearing openAt lets the next append set a fresh
        // start.
        val seg = SonioxSegmenter(translating = true, onClosed = {
            closed.add(Closed(it, openAt ?: 0L)); openAt = null
        })
        fun finishTurn() {
            seg.flush() // 문장부호 없이 끝난 마지막 청크를 이 화자의 문장으로 닫는다
            closed.forEach { out.add(Sentence(it.at, it.s.src, it.s.tgt, it.s.speaker)) }
            closed.clear(); seg.resetOpen(); openAt = null; turnSpk = null
        }
        fun append(orig: List<Token>, trans: List<SonioxToken>) {
            // 화자 전환: 직전 발화 턴을 먼저 닫아 화자별로 문장을 분리한다.
            val s = orig.firstOrNull()?.t?.speaker
            // An empty orig gives a null speaker, so the turn is kept.
            if (s != null && s != turnSpk) {
                if (turnSpk != null) finishTurn()
                turnSpk = s
            }
            // Leading blank tokens do not set the sentence start. If every token is blank, openAt
            // stays null and the close records 0.
            if (openAt == null) openAt = orig.firstOrNull { it.t.text.isNotBlank() }?.startMs
            seg.onTokens(orig.map(Token::t) + trans)
        }
        // 언어 런 단위로 원문 구간과 뒤따르는 번역 구간을 짝지어 세그먼터에 넣는다.
        var i = 0; val n = tokens.size
        // Each pass advances i by at least one token, so the loop ends.
        while (i < n) {
            val isAudio = !tokens[i].t.isTranslation && tokens[i].t.status == "none"
            val runStart = i
            while (i < n && !tokens[i].t.isTranslation &&
                (tokens[i].t.status == "none") == isAudio) i++
            // isAudio 면 번역이 없는 원문 런, 아니면 번역이 뒤따르는 원문 런
            val audio = speakerRuns(tokens.subList(runStart, i))
            // Untranslated speech is fed as its own translation, so each sentence gets the same
            // src and tgt.
            if (isAudio) {
                for (run in audio) for (chunk in sentenceBatches(run)) {
                    // 번역 없는 구간: 문장 단위로 원문을 status "original" 로, 같은 토큰을
                    // 번역(isTranslation/status "translation")으로 표시해 쌍으로 넣는다.
                    append(chunk.map { it.copy(t = it.t.copy(status = "original")) },
                        chunk.map { it.t.copy(isTranslation = true, status = "translation") })
                }
                continue
            }
            var j = i // 번역 구간 끝 탐색
            while (j < n && tokens[j].t.isTranslation) j++
            val transRun = tokens.subList(i, j)
            when {
                audio.size <= 1 ->
                    // 원문 화자가 하나뿐(또는 구간 없음): 번역을 그대로 누적.
                    append(audio.firstOrNull().orEmpty(), transRun.map { it.t })
                else -> {
                    val transAudio = speakerRuns(transRun)
                    val origSpks = audio.map { it.first().t.speaker }
                    val transSpks = transAudio.map { it.first().t.speaker }
                    // The speaker sequences must match exactly, e.g. [A, B] and [A, B]; then the
                    // runs pair by index.
                    if (origSpks == transSpks) {
                        // 번역이 원문 화자 경계를 그대로 따라감 → 구간별 정렬 누적(교차 페어링 없음).
                        for ((a, b) in audio.zip(transAudio)) append(a, b.map { it.t })
                    } else {
                        // 번역이 화자를 가로지름 → 원문 페어링 불가. 원문은 글로만(화자별 구분),
                        // 번역 전체는 마지막 문장의 시각으로 별도 문장 하나에 담는다.
                        finishTurn()
                        for (ch in audio) append(ch, emptyList())
                        finishTurn()
                        val translation = SonioxSegmenter.join(transRun.map { it.t })
                        if (translation.isNotEmpty())
                            // The translation-only sentence takes the start of the last emitted
                            // sentence, or 0 if none exists.
                            out.add(Sentence(out.lastOrNull()?.startMs ?: 0L, "", translation, ""))
                    }
                }
            }
            i = j
        }
        finishTurn()
        return out
    }

    /** 동일 화자의 연속 토큰 구간으로 쪼갠다. */
    private fun speakerRuns(tokens: List<Token>): List<List<Token>> {
        val runs = mutableListOf<List<Token>>()
        var i = 0
        while (i < tokens.size) {
            val spk = tokens[i].t.speaker
            var j = i + 1
            while (j < tokens.size && tokens[j].t.speaker == spk) j++
            runs += tokens.subList(i, j)
            i = j
        }
        return runs
    }

    /** 한 화자 구간을 문장 끝 토큰마다 잘라 낸다. */
    private fun sentenceBatches(run: List<Token>): Sequence<List<Token>> = sequence {
        val word = StringBuilder(); var start = 0
        run.forEachIndexed { index, token ->
            val text = token.t.text
            val trimmedEnd = text.trimEnd()
            val lastSpace = trimmedEnd.indexOfLast(Char::isWhitespace)
            // Whitespace inside a token starts a new word, so only the text after it is kept.
            // Pieces "Mr" + "." build the word "Mr." across tokens.
            if (lastSpace >= 0) word.clear()
            word.append(trimmedEnd, lastSpace + 1, trimmedEnd.length)
            val end = trimmedEnd.any { ch -> ch in ".?!。？！" }
            if (end && SonioxSegmenter.isSentenceEnd(word.toString())) {
                yield(run.subList(start, index + 1)); start = index + 1; word.clear()
            }
            // Trailing whitespace ends the current word.
            if (text.length != trimmedEnd.length) word.clear()
        }
        // Any tail without a sentence end is still yielded as a final batch.
        if (start < run.size) yield(run.subList(start, run.size))
    }

    fun config(fileId: String, target: String) = JSONObject()
        .put("model", MODEL)
        .put("file_id", fileId)
        .put("enable_language_identification", true)
        .put("enable_speaker_diarization", true)
        .put("translation", JSONObject().put("type", "one_way").put("target_language", target))
        .put("client_reference_id", "trans-phone")

    /** HTTP [code] 와 응답 [body] 로 만든 짧은 원인 문구. */
    fun errorText(code: Int, body: String): String {
        val msg = runCatching {
            JSONObject(body).let {
                // The message comes from the first non-empty of message, error_message or error. A
                // body that is not JSON gives an empty text.
                it.optString("message").ifEmpty { it.optString("error_message") }
                    .ifEmpty { it.optString("error") }
            }
        }.getOrNull().orEmpty()
        return when (code) {
            401, 403 -> "인증 실패($code). 키나 릴레이 토큰을 확인해 주세요"
            413 -> "파일이 너무 커요(413)"
            404 -> "경로를 찾지 못했어요(404). 릴레이가 파일 전사를 지원하는지 확인해 주세요"
            402 -> "Soniox 잔액이 부족해요(402)"
            // Only 429 and unlisted codes carry the server message.
            429 -> "Soniox 요청 한도에 도달했어요(429)" + if (msg.isNotEmpty()) " · $msg" else ""
            else -> "HTTP $code" + if (msg.isNotEmpty()) " $msg" else ""
        }
    }

    /**
     * Soniox 파일 전사 표면. 직통(api.soniox.com, 키 직접) 또는 릴레이([Endpoint]) 모두 같은
     * /v1 API — 요청 실행은 [Endpoint] 만 달라지고 의미·에러 처리는 하나.
     */
    class Api(
        base: OkHttpClient, private val ep: Endpoint,
        private val throttle: FileTranscribeThrottle = FileTranscribeThrottle(),
        private val onBackoff: (Long) -> Unit = {},
    ) {
        /** 큰 파일 업로드가 느려도 끊기지 않게 타임아웃을 넉넉히. */
        private val http = base.newBuilder()
            .writeTimeout(10, TimeUnit.MINUTES).readTimeout(2, TimeUnit.MINUTES).build()

        @Volatile private var activeCall: Call? = null
        // One-way cancel flag that also allows timed waits. It never resets, so after cancel()
        // every later non-cleanup request on this instance throws.
        private val cancelled = CountDownLatch(1)

        fun cancel() { cancelled.countDown(); activeCall?.cancel() }

        fun pause(ms: Long) {
            if (cancelled.await(ms, TimeUnit.MILLISECONDS)) throw InterruptedIOException("파일 전사 취소")
        }

        private fun req(path: String): Request.Builder =
            Request.Builder().url(ep.base + path).apply { ep.headers.forEach { (k, v) -> header(k, v) } }

        private fun postBody(body: RequestBody): RequestBody = object : RequestBody() {
            override fun contentType() = body.contentType()
            override fun contentLength() = body.contentLength()
            override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
            // OkHttp will not resend a one-shot body on its own. Only the 429 loop in call sends
            // the request again, and upload's writeTo reopens the stream each time.
            override fun isOneShot() = true
        }

        private fun call(r: Request, cleanup: Boolean = false): JSONObject {
            var attempts = 0
            while (true) {
                awaitRequest(cleanup)
                try {
                    return execute(r, cleanup)
                } catch (e: ApiError) {
                    if (e.code != 429) throw e
                    val delay = throttle.rateLimited(e.retryAfter, attempts)
                    // Retries happen at most MAX_RATE_RETRIES times after the first 429, so six
                    // calls in all. The delay is not slept here; the next awaitRequest loop waits
                    // while reserveRequest returns nonzero.
                    if (attempts++ >= MAX_RATE_RETRIES) throw e
                    if (!cleanup) onBackoff(delay)
                }
            }
        }

        private fun awaitRequest(cleanup: Boolean) {
            while (true) {
                // A zero wait only checks the latch, throwing at once if cancel() already ran.
                if (!cleanup) pause(0)
                // Cleanup deletes sleep plainly, so cancel() neither interrupts nor skips them.
                // Backoff is reported only for waits over one second.
                when (val ms = throttle.reserveRequest()) {
                    0L -> return
                    else -> if (cleanup) Thread.sleep(ms) else pause(ms.also { if (it > 1_000) onBackoff(it) })
                }
            }
        }

        private fun execute(request: Request, cleanup: Boolean): JSONObject {
            try {
                // The call is published before the latch is checked, so a cancel() that ran before
                // activeCall was set still aborts this call instead of leaving it to run unseen.
                val current = http.newCall(request).also { if (!cleanup) { activeCall = it; if (cancelled.count == 0L) it.cancel() } }
                current.execute().use { r ->
                    val s = r.body?.string().orEmpty()
                    if (!r.isSuccessful) throw ApiError(r.code, errorText(r.code, s), r.header("Retry-After"))
                    // A blank success body, as a delete may return, becomes an empty object.
                    return if (s.isBlank()) JSONObject() else JSONObject(s)
                }
            } finally {
                // Cleanup calls never touch activeCall, so a cancel cannot abort a delete.
                if (!cleanup) activeCall = null
            }
        }

        fun upload(name: String, size: Long, mime: String, open: () -> InputStream, progress: (Long) -> Unit): String {
            // An unparsable mime type gives a null content type instead of failing.
            val media = runCatching { mime.toMediaType() }.getOrNull()
            val body = object : RequestBody() {
                override fun contentType() = media
                // A size of zero or less is sent as unknown length.
                override fun contentLength() = if (size > 0) size else -1L
                override fun writeTo(sink: BufferedSink) {
                    open().use { input ->
                        val buffer = ByteArray(64 * 1024); var sent = 0L; var report = 0L
                        while (true) {
                            val read = input.read(buffer); if (read < 0) break
                            sink.write(buffer, 0, read); sent += read
                            // With 64 KiB reads, progress fires about every 256 KiB. A 1 MiB file
                            // reports 256K, 512K, 768K, 1M, then 1M again after EOF.
                            if (sent - report >= 256 * 1024) { report = sent; progress(sent) }
                        }
                        progress(sent)
                    }
                }
            }
            val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, body).build()
            return call(req("/files").post(postBody(form)).build()).getString("id")
        }

        fun create(cfg: JSONObject): String =
            call(req("/transcriptions").post(postBody(cfg.toString().toRequestBody(JSON))).build()).getString("id")

        fun status(id: String): JSONObject =
            call(req("/transcriptions/$id").get().build())

        fun transcript(id: String): JSONObject =
            call(req("/transcriptions/$id/transcript").get().build())

        /** best-effort 정리 — 실패해도 전사 결과엔 영향 없음. */
        fun deleteTranscription(id: String) { runCatching { call(req("/transcriptions/$id").delete().build(), cleanup = true) } }
        fun deleteFile(id: String) { runCatching { call(req("/files/$id").delete().build(), cleanup = true) } }
    }

    /** Soniox REST 실패를 HTTP 상태와 함께 — 호출부가 [FileTranscribeThrottle] 로 백오프를 정한다. */
    class ApiError(val code: Int, message: String, val retryAfter: String? = null) : Exception(message)

    /** 네트워크 바이트가 어디로 가는지: Soniox 직통 또는 릴레이. */
    class Endpoint(val base: String, val headers: Map<String, String>) {
        /**
         * Trailing slashes on url are stripped so exactly one slash precedes soniox. An empty
         * token sends no header.
         */
        companion object {
            /** 직통: Soniox v1 에 키를 직접. */
            fun direct(key: String) =
                Endpoint("https://api.soniox.com/v1", mapOf("Authorization" to "Bearer $key"))

            /** 릴레이: url 뒤 /soniox/v1 로 보내고, 토큰이 있으면 x-relay-token 헤더로. */
            fun relay(url: String, token: String) =
                Endpoint(url.trimEnd('/') + "/soniox/v1",
                    if (token.isEmpty()) emptyMap() else mapOf("x-relay-token" to token))
        }
    }

    private const val MAX_RATE_RETRIES = 5
    private val JSON = "application/json".toMediaType()
}
