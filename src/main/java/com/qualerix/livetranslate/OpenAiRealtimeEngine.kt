/*
 * Streams microphone PCM to a realtime websocket session and feeds the server's source-transcript
 * and translated-text events into a TurnTokens accumulator, which reports tokens through onTokens.
 * connect opens the socket, and onOpen sends a session.update; only the server's session.updated
 * reply sets ready and calls onOpen, and sendPcm forwards audio only after that. sendPcm updates
 * the gain, converts the frame and appends it as base64, and it skips frames while the socket's
 * outgoing queue is over 512,000 bytes. abort sets closedByUs so that the failure and close
 * callbacks from a deliberate shutdown are not reported. Server errors go to onFatal or onDrop
 * depending on readiness and the error code.
 */
package com.qualerix.livetranslate

import java.util.Base64
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenAI Realtime session: gpt-realtime-whisper streams the source
 * transcript (conversation.item.input_audio_transcription.delta/.completed)
 * and, when translating, the model streams the target text
 * (response.output_text.delta/.done).
 */
class OpenAiRealtimeEngine(
    private val http: OkHttpClient,
    private val cfg: Cfg,
    onTokens: (List<SonioxToken>) -> Unit,
    private val onOpen: () -> Unit,
    private val onFatal: (String) -> Unit,
    private val onDrop: (String) -> Unit,
) : RealtimeEngine {

    companion object {
        const val URL = "wss://api.openai.com/v1/realtime"
        // Model used for input audio transcription.
        const val TRANSCRIBE_MODEL = "gpt-realtime-whisper"
    }

    /**
     * Stays null until connect runs, and sendPcm returns early while it is null; these volatile
     * flags are written on OkHttp's listener thread and read by whoever calls sendPcm.
     */
    @Volatile private var ws: WebSocket? = null
    /**
     * Set only once, by the first session.updated; it gates audio and decides whether a server
     * error is fatal.
     */
    @Volatile private var ready = false
    @Volatile private var closedByUs = false
    /**
     * Takes source deltas and finals, and target deltas and finals, from handle; cfg.tr is passed
     * in with onTokens.
     */
    private val turns = TurnTokens(cfg.tr, onTokens)
    private val agc = AutoGain()

    override val gain: Double get() = agc.gain
    override fun sendPcm(pcm: ShortArray) {
        val w = ws ?: return
        if (!ready || closedByUs) return
        // The gain is updated from this frame before toLeBytes applies it, so each frame is scaled
        // by a gain that already includes that frame.
        agc.update(pcm)
        val bytes = resample16to24(pcm).toLeBytes(agc.gain)
        // shed audio under uplink backlog
        if (w.queueSize() > 512_000L) return
        // Each frame becomes its own input_audio_buffer.append message, and bytesSent counts the
        // raw PCM bytes rather than the base64 length.
        w.send(JSONObject().put("type", "input_audio_buffer.append")
            .put("audio", Base64.getEncoder().encodeToString(bytes)).toString())
        bytesSent += bytes.size
    }
    /**
     * The flag is set before cancel so that the onFailure or onClosed it triggers returns
     * silently.
     */
    override fun abort() { closedByUs = true; ws?.cancel() }
    @Volatile override var bytesSent: Long = 0; private set

    override fun connect(key: String, model: String) {
        // The model goes in the query string and the key goes in a bearer header; the returned
        // socket is stored at once so sendPcm can see it.
        ws = http.newWebSocket(
            Request.Builder()
                .url("$URL?model=$model")
                .header("Authorization", "Bearer $key")
                .build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Configure the session; readiness is signalled by session.updated.
                    webSocket.send(sessionUpdate().toString())
                }
                override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A failure after abort is ignored; any other failure goes to wsFailure along
                    // with both callbacks to choose between fatal and drop.
                    if (closedByUs) return
                    wsFailure("openai", t, response, onFatal, onDrop)
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // A close that abort did not start is reported as a drop, with its code and
                    // reason.
                    if (!closedByUs) onDrop("openai closed $code $reason")
                }
            },
        )
    }

    /**
     * Declares 24000 Hz PCM input, which matches the rate sendPcm sends, plus server VAD that ends
     * a turn after 350 ms of silence; create_response follows cfg.tr, so the server produces text
     * responses only when translating, and interrupt_response false lets new speech leave an
     * ongoing response uncut.
     */
    private fun sessionUpdate(): JSONObject {
        val input = JSONObject()
            .put("format", JSONObject().put("type", "audio/pcm").put("rate", 24000))
            .put("transcription", JSONObject().put("model", TRANSCRIBE_MODEL))
            .put(
                "turn_detection",
                JSONObject()
                    .put("type", "server_vad")
                    .put("silence_duration_ms", 350)
                    .put("create_response", cfg.tr)
                    .put("interrupt_response", false)
            )
        val session = JSONObject()
            .put("type", "realtime")
            .put("output_modalities", JSONArray().put("text"))
            .put("audio", JSONObject().put("input", input))
        // Instructions are added only when translating, because with cfg.tr false no response is
        // ever created.
        if (cfg.tr) session.put("instructions", TurnTokens.instructions(cfg))
        return JSONObject().put("type", "session.update").put("session", session)
    }

    private fun handle(raw: String) {
        // Logs at most 400 characters of the message with its whitespace runs collapsed, and only
        // when a debug logger is set.
        EngineDebug.log?.invoke("<< ${raw.replace("\\s+".toRegex(), " ").take(400)}")
        // A message that does not parse as JSON is dropped, and types not listed below are
        // ignored.
        val m = runCatching { JSONObject(raw) }.getOrNull() ?: return
        when (m.optString("type")) {
            "session.updated" -> if (!ready) { ready = true; onOpen() }
            "conversation.item.input_audio_transcription.delta" ->
                turns.srcDelta(m.optString("delta"))
            "conversation.item.input_audio_transcription.completed" ->
                turns.srcFinal(m.optString("transcript"))
            "response.output_text.delta" ->
                turns.tgtDelta(m.optString("delta"))
            "response.output_text.done" ->
                turns.tgtFinal(m.optString("text"))
            "error" -> {
                // A missing error object gives empty type, code and message, so the reason still
                // forms.
                val e = m.optJSONObject("error") ?: JSONObject()
                val reason = "openai ${e.optString("type")} ${e.optString("code")}: ${e.optString("message")}"
                // Any error before the session is ready is fatal; afterwards
                // only an invalid key or unknown model is, the rest are drops.
                val code = e.optString("code")
                // For example, any error before session.updated calls onFatal; after it, a code
                // containing "invalid_api_key" calls onFatal, and any other code calls onDrop.
                when {
                    !ready -> onFatal(reason)
                    code.contains("invalid_api_key") || code.contains("model_not_found") -> onFatal(reason)
                    else -> onDrop(reason)
                }
            }
        }
    }
}
