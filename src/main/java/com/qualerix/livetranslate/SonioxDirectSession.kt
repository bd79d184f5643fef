/*
 * Streams microphone PCM to a realtime transcription WebSocket and turns its JSON replies into
 * token lists for the onTokens callback. connect opens the socket, and onOpen sends a JSON config
 * built from cfg. It then flushes any audio that sendPcm buffered before the socket was ready,
 * under the same lock sendPcm uses. Each PCM chunk passes through an adaptive gain stage before it
 * is buffered, dropped or sent. Codes 400, 401 and 403 go to onFatal and other failures go to
 * onDrop, but finish and abort set closedByUs so later failures or closes are not reported. The
 * companion also fetches an API key from a relay with a blocking HTTP call.
 */
package com.qualerix.livetranslate

import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.sqrt
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Soniox 실시간 WebSocket 세션 — PCM 을 AGC 로 증폭해 보내고, 받은 토큰을 콜백으로 넘긴다.
 */
class SonioxDirectSession(
    private val http: OkHttpClient,
    private val cfg: Cfg,
    private val onTokens: (List<SonioxToken>) -> Unit,
    private val onOpen: () -> Unit,
    private val onFatal: (String) -> Unit,
    private val onDrop: (String) -> Unit,
) : RealtimeEngine {

    /**
     * Assigned by connect and read by sendPcm, finish and abort; it stays null until connect runs.
     */
    @Volatile private var ws: WebSocket? = null
    /**
     * Holds already amplified byte chunks. Its monitor also orders the opened flag against the
     * flush in onOpen.
     */
    private val pending = ArrayList<ByteArray>()   // open 전 버퍼
    @Volatile private var opened = false
    /**
     * Set by finish or abort; it makes sendPcm return early and silences the onDrop and onFatal
     * reports.
     */
    @Volatile private var closedByUs = false

    // AGC: 목표 레벨까지 증폭(최대 400배). 레벨은 노이즈 게이트를 넘는 프레임으로만 갱신한다.
    private var level = 0.0
    @Volatile override var bytesSent: Long = 0
        private set
    @Volatile override var gain: Double = 1.0
        private set

    override fun connect(key: String, model: String) {
        val req = Request.Builder().url(SONIOX_URL).header("Authorization", "Bearer $key").build()

        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The config goes out before any audio, so the flushed chunks always follow it on
                // the socket.
                webSocket.send(buildConfig(model).toString())
                // opened flips inside the lock, so a concurrent sendPcm either appends before the
                // flush (and is flushed) or sees opened and sends afterwards; no chunk is skipped
                // or reordered.
                synchronized(pending) {
                    opened = true
                    for (b in pending) webSocket.send(b.toByteString())
                    pending.clear()
                }
                this@SonioxDirectSession.onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = handle(bytes.utf8())

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (closedByUs) return
                val code = response?.code ?: 0
                // A 401 response with message "x" gives "ws 401 x"; with no response the code is 0
                // and the number is left out.
                val why = "ws ${if (code > 0) "$code " else ""}${t.message ?: t.javaClass.simpleName}"
                if (code == 400 || code == 401 || code == 403) onFatal(why) else onDrop(why)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!closedByUs) onDrop("closed $code")
            }
        })
    }

    private fun buildConfig(model: String): JSONObject {
        val config = JSONObject()
            .put("model", model)
            .put("audio_format", "pcm_s16le")
            .put("sample_rate", SAMPLE_RATE)
            .put("num_channels", 1)
            .put("enable_endpoint_detection", true)
            .put("enable_language_identification", true)
        // 화자 분리 — EngineOptions.diarize 로 켜고 끈다.
        if (EngineOptions.diarize) config.put("enable_speaker_diarization", true)
        if (cfg.tr) config.put("translation", JSONObject()
            .put("type", "one_way").put("target_language", cfg.target))

        // 상황은 general.key=situation 의 자유 설명으로, 단서 단어는 context.terms 배열로 따로 보낸다.
        // 둘 다 비어있을 때만 'context' 블록 자체를 생략.
        val ss = Situation.decode(cfg.ctx)
        // For example, ctx "meeting\nGPU, TPU" yields general [situation=meeting] and terms
        // ["GPU","TPU"].
        if (ss.text.isNotEmpty() || ss.terms.isNotEmpty()) {
            val ctx = JSONObject()
            if (ss.text.isNotEmpty()) ctx.put("general", JSONArray()
                .put(JSONObject().put("key", "situation").put("value", ss.text)))
            if (ss.terms.isNotEmpty()) ctx.put("terms", JSONArray(ss.terms))
            config.put("context", ctx)
        }
        return config
    }

    private fun handle(raw: String) {
        // Replies that are not valid JSON are ignored without any callback.
        val msg = try { JSONObject(raw) } catch (_: Exception) { return }
        if (msg.has("error_code")) {
            val code = msg.optInt("error_code")
            val why = "soniox $code ${msg.optString("error_type")}: ${msg.optString("error_message")}"
            // Same split as socket failures: 400, 401 and 403 are fatal, every other error code is
            // a drop.
            if (code == 400 || code == 401 || code == 403) onFatal(why) else onDrop(why)
            return
        }
        val arr = msg.optJSONArray("tokens") ?: return
        val out = ArrayList<SonioxToken>(arr.length())
        for (i in 0 until arr.length()) {
            val t = arr.getJSONObject(i)
            val text = t.optString("text")
            // Tokens with empty text are skipped; if all are skipped, onTokens is not called.
            if (text.isEmpty()) continue
            // The token counts as a translation only when the status equals "translation"; the raw
            // status is passed along too.
            val status = t.optString("translation_status")
            out += SonioxToken(
                text, t.optBoolean("is_final"),
                status == "translation",
                t.optLong("end_ms"), t.optString("language"),
                status, t.optString("speaker"),
            )
        }
        if (out.isNotEmpty()) onTokens(out)
    }

    /** PCM 프레임 → AGC 증폭 → 전송 (열리기 전이면 버퍼에 쌓는다). */
    override fun sendPcm(pcm: ShortArray) {
        // After finish or abort, frames are dropped before amplification, so level and gain stop
        // changing.
        if (closedByUs) return
        val out = amplify(pcm)
        synchronized(pending) {
            val sock = ws
            when {
                sock == null || !opened -> {
                    // Evicts the oldest chunk so at most 50 wait; the 51st chunk pushes out the
                    // first.
                    if (pending.size >= MAX_PENDING_CHUNKS) pending.removeAt(0)
                    pending.add(out)
                }
                // 백프레셔 캡: 소켓 전송 큐가 ~8s(256KB)를 넘으면 이 청크는 버린다.
                sock.queueSize() > BACKPRESSURE_BYTES -> {}
                else -> { sock.send(out.toByteString()); bytesSent += out.size }
            }
        }
    }

    private fun amplify(pcm: ShortArray): ByteArray {
        // 프레임별 RMS → 하단 20%를 바닥(노이즈 추정)으로
        val rms = ArrayList<Double>()
        var i = 0
        // A tail shorter than FRAME adds no RMS value but is still amplified below.
        while (i + FRAME <= pcm.size) {
            var sum = 0.0
            for (k in i until i + FRAME) { val v = pcm[k].toDouble(); sum += v * v }
            rms += sqrt(sum / FRAME); i += FRAME
        }
        if (rms.isNotEmpty()) {
            // The floor is the RMS at the 20% rank: 10 frames use index 2 (the third smallest),
            // and 3 frames use index 0.
            val floor = rms.sorted()[minOf(rms.size - 1, (rms.size * 0.2).toInt())]
            // 노이즈 게이트: 바닥의 2.8배와 절대값 3.0 중 큰 값. 레벨은 게이트를 넘는 프레임으로만 추적.
            val gate = max(2.8 * floor, 3.0)
            // With floor 10 the gate is 28; with floor 0.5 it is 3.0. level is a moving average
            // giving each frame above the gate a 5% weight, and the first such frame seeds it.
            for (f in rms) if (f > gate) {
                level = if (level > 0) 0.95 * level + 0.05 * f else f
            }
            // level 60 gives gain 100, level 10 gives 600 clamped to 400, and level 8000 gives
            // 0.75 raised to 1.0, so the signal is never attenuated. While level is 0, gain keeps
            // its previous value (initially 1.0).
            if (level > 0) gain = (TARGET_LEVEL / level).coerceIn(1.0, 400.0)
        }
        val out = ByteArray(pcm.size * 2)
        for (k in pcm.indices) {
            // Clips to 16 bits: sample 200 at gain 400 is 80000, stored as 32767.
            val s = Math.round(pcm[k] * gain).coerceIn(-32768, 32767).toInt()
            // The low byte comes first, matching the pcm_s16le format declared in the config.
            out[k * 2] = (s and 0xff).toByte()
            out[k * 2 + 1] = ((s shr 8) and 0xff).toByte()
        }
        return out
    }

    /** 정지: 빈 메시지를 보내 스트림 종료를 알린다. */
    fun finish() {
        // Repeat calls do nothing.
        if (closedByUs) return
        closedByUs = true
        // An empty text frame marks the end of audio. closedByUs is already set, so the resulting
        // close is not reported as a drop.
        ws?.send("")
    }

    /** 즉시 소켓 해제. */
    override fun abort() {
        // Unlike finish, it has no guard; OkHttp's cancel discards queued messages at once.
        closedByUs = true
        ws?.cancel()
    }

    companion object {
        const val SONIOX_URL = "wss://stt-rt.soniox.com/transcribe-websocket"
        private const val SAMPLE_RATE = 16000
        const val DEFAULT_MODEL = "stt-rt-v6"

        private const val FRAME = 320          // 20ms @ 16kHz
        private const val TARGET_LEVEL = 6000.0
        private const val MAX_PENDING_CHUNKS = 50   // open 전 버퍼 가드
        /**
         * 16000 samples/s × 2 bytes = 32000 B/s, and 256000 / 32000 = 8 s.
         */
        private const val BACKPRESSURE_BYTES = 256_000L  // ~8s @ 32kB/s — 전송 큐 캡

        fun newHttp(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)   // 웹소켓은 무제한
            .pingInterval(20, TimeUnit.SECONDS)      // 주기적 ping 으로 끊긴 연결 감지
            .build()

        /** relay 서버에서 Soniox 키를 발급받는다 (블로킹 호출). */
        fun fetchKey(http: OkHttpClient, relayUrl: String, relayToken: String): KeyResult {
            // Any exception, such as a network error or a body that is not JSON, becomes Fail with
            // its message.
            return try {
                val req = Request.Builder()
                    .url(relayUrl.trimEnd('/') + "/soniox-key")
                    .post(ByteArray(0).toRequestBody())
                    .apply { if (relayToken.isNotEmpty()) header("x-relay-token", relayToken) }
                    .build()
                http.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    when {
                        // Only relay auth rejections are Fatal; any other non-2xx code is Fail.
                        resp.code == 401 || resp.code == 403 ->
                            KeyResult.Fatal("릴레이 인증 실패 ${resp.code}")
                        !resp.isSuccessful -> KeyResult.Fail("키 발급 HTTP ${resp.code}")
                        else -> {
                            val j = JSONObject(body)
                            // A missing or empty api_key gives Fail, and a missing or empty model
                            // falls back to DEFAULT_MODEL.
                            val key = j.optString("api_key")
                            if (key.isEmpty()) KeyResult.Fail("키 없음")
                            else KeyResult.Ok(key, j.optString("model", DEFAULT_MODEL).ifEmpty { DEFAULT_MODEL })
                        }
                    }
                }
            } catch (e: Exception) { KeyResult.Fail(e.message ?: e.javaClass.simpleName) }
        }
    }
}
