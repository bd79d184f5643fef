/*
 * Streams microphone PCM to a Gemini Live WebSocket session and turns its replies into caption
 * tokens. connect opens the socket and sends a setup message from onOpen. No audio goes out until
 * the server's setupComplete sets ready and fires the onOpen callback. Every incoming frame, text
 * or binary, goes through handle, which feeds source transcription and model text to a TurnTokens
 * that emits tokens through onTokens. abort, the close handler and sendPcm share closedByUs, so
 * once either side ends the session no more audio is sent and no further failure is reported.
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
 * Gemini Live session (BidiGenerateContent WebSocket): input audio transcription streams the
 * source (serverContent.inputTranscription) and, when translating, the model streams the target
 * text (serverContent.modelTurn.parts); serverContent.turnComplete ends the turn.
 */
class GeminiLiveEngine(
    private val http: OkHttpClient,
    private val cfg: Cfg,
    onTokens: (List<SonioxToken>) -> Unit,
    private val onOpen: () -> Unit,
    private val onFatal: (String) -> Unit,
    private val onDrop: (String) -> Unit,
) : RealtimeEngine {

    companion object {
        const val URL =
            "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"
    }

    @Volatile private var ws: WebSocket? = null
    @Volatile private var ready = false
    @Volatile private var closedByUs = false
    /**
     * Built with cfg.tr, so whether target text is expected is fixed for the engine's whole life.
     */
    private val turns = TurnTokens(cfg.tr, onTokens)
    /**
     * The gain is learned from the audio itself, because each chunk updates it before that same
     * chunk is scaled.
     */
    private val agc = AutoGain()

    override val gain: Double get() = agc.gain
    @Volatile override var bytesSent: Long = 0; private set

    /** Audio is dropped until setupComplete sets ready, and after abort. */
    override fun sendPcm(pcm: ShortArray) {
        val w = ws ?: return
        if (!ready || closedByUs) return
        agc.update(pcm)
        // Each sample becomes two little-endian bytes, scaled by the current gain and clamped, so
        // a 1,600-sample chunk is 3,200 bytes before base64.
        val bytes = pcm.toLeBytes(agc.gain)
        // When more than 512,000 bytes are waiting in the socket's outgoing queue, the chunk is
        // dropped rather than queued, and bytesSent does not count it.
        if (w.queueSize() > 512_000L) return
        w.send(JSONObject().put("realtimeInput", JSONObject().put("audio", JSONObject()
            .put("data", Base64.getEncoder().encodeToString(bytes))
            .put("mimeType", "audio/pcm;rate=16000"))).toString())
        bytesSent += bytes.size
    }

    /**
     * closedByUs is set before the cancel, so the listener's failure and close callbacks return
     * without reporting.
     */
    override fun abort() { closedByUs = true; ws?.cancel() }

    override fun connect(key: String, model: String) {
        ws = http.newWebSocket(
            Request.Builder().url("$URL?key=$key").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // setup must be the first message, and the server's setupComplete reply is
                    // what handle uses to mark the engine ready.
                    webSocket.send(setup(model).toString())
                }
                override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
                // Binary frames are read as UTF-8 and parsed the same way as text frames.
                override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) = handle(bytes.utf8())
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (closedByUs) return
                    wsFailure("gemini", t, response, onFatal, onDrop)
                }
                // The server closes with 1008 on a bad key or model; before setup completes any
                // close is fatal.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the server's close with a normal close so the socket finishes
                    // shutting down.
                    webSocket.close(1000, null)
                    if (closedByUs) return
                    // Marks the close as handled, so a later onFailure is ignored and sendPcm
                    // stops.
                    closedByUs = true
                    if (!ready || code == 1008) onFatal("gemini closed $code $reason")
                    else onDrop("gemini closed $code $reason")
                }
            },
        )
    }

    private fun setup(model: String): JSONObject {
        val setup = JSONObject()
            .put("model", "models/$model")
            .put("generationConfig", JSONObject().put("responseModalities", JSONArray().put("TEXT")))
            .put("inputAudioTranscription", JSONObject())
        // The instructions from TurnTokens.instructions go into the setup only when translating.
        if (cfg.tr) setup.put("systemInstruction", JSONObject()
            .put("parts", JSONArray().put(JSONObject().put("text", TurnTokens.instructions(cfg)))))
        return JSONObject().put("setup", setup)
    }

    private fun handle(raw: String) {
        EngineDebug.log?.invoke("<< ${raw.replace("\\s+".toRegex(), " ").take(400)}")
        // Frames that are not JSON objects are ignored.
        val m = runCatching { JSONObject(raw) }.getOrNull() ?: return
        // A repeated setupComplete does not call onOpen a second time.
        if (m.has("setupComplete")) { if (!ready) { ready = true; onOpen() }; return }
        val sc = m.optJSONObject("serverContent") ?: return
        // Missing text reads as empty and is skipped, so only non-empty transcription pieces reach
        // srcDelta.
        sc.optJSONObject("inputTranscription")?.optString("text")?.let { if (it.isNotEmpty()) turns.srcDelta(it) }
        val parts = sc.optJSONObject("modelTurn")?.optJSONArray("parts")
        if (parts != null) for (i in 0 until parts.length()) {
            val t = parts.optJSONObject(i)?.optString("text").orEmpty()
            if (t.isNotEmpty()) turns.tgtDelta(t)
        }
        // turnComplete finalises the source before the target, each with empty final text.
        if (sc.optBoolean("turnComplete")) { turns.srcFinal(""); turns.tgtFinal("") }
    }
}
