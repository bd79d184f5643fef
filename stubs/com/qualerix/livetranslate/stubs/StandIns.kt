/*
 * Stand-ins for the outside servers the code calls, which can't be had here. One HTTPS server on
 * 127.0.0.1:443 answers for stt-rt.soniox.com, api.soniox.com, api.openai.com and
 * generativelanguage.googleapis.com (stubs/hosts maps the names; its root certificate goes into a
 * trust store named by javax.net.ssl.trustStore), routing by host and path. The relay listens on a
 * loopback HTTP port; its address is in StandIns.relayUrl for the caller to put into the settings.
 * Keys are checked against the ones below (401 otherwise); speech comes from [Speech].
 */
package com.qualerix.livetranslate.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

object StandIns {
    const val SONIOX_KEY = "soniox-stand-in-key"
    const val OPENAI_KEY = "openai-stand-in-key"
    const val GEMINI_KEY = "gemini-stand-in-key"
    const val RELAY_TOKEN = "relay-stand-in-token"
    /** Requests the Soniox REST stand-in takes in one second before it answers 429. */
    const val REST_RATE = 2

    private const val STARTED = "livetranslate.stubs.relay"
    private const val CONTROL = "livetranslate.stubs.control"

    /** The relay's address (http://127.0.0.1:port), once [start] ran in this JVM. */
    val relayUrl: String get() = System.getProperty(STARTED) ?: error("stand-ins not started")

    /** Starts every stand-in once per JVM; later calls only return. */
    @Synchronized
    fun start() {
        if (System.getProperty(STARTED) != null) return
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val leaf = HeldCertificate.Builder().signedBy(root).apply {
            HOSTS.forEach { addSubjectAlternativeName(it) }
            addSubjectAlternativeName("127.0.0.1")
        }.build()
        val store = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in-root", root.certificate)
            store.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val state = State()
        MockWebServer().apply {
            protocols = listOf(Protocol.HTTP_1_1)
            useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
                .sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = state.https(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
        val relay = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = state.relay(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        System.getProperties()[CONTROL] = Consumer<String> { if (it == "drop") state.dropAll() }
        System.setProperty(STARTED, "http://127.0.0.1:${relay.port}")
    }

    /** Closes every open realtime socket, as a server restart would. */
    fun dropAll() {
        @Suppress("UNCHECKED_CAST")
        (System.getProperties()[CONTROL] as Consumer<String>).accept("drop")
    }

    private val HOSTS = listOf("stt-rt.soniox.com", "api.soniox.com", "api.openai.com",
        "generativelanguage.googleapis.com", "localhost")

    private class State {
        private val tempKeys = Collections.synchronizedSet(HashSet<String>())
        private val sockets = Collections.synchronizedSet(HashSet<WebSocket>())
        private val files = ConcurrentHashMap<String, ByteArray>()
        private val jobs = ConcurrentHashMap<String, Job>()
        private val rates = ConcurrentHashMap<String, ArrayDeque<Long>>()

        private class Job(val fileId: String, val cfg: JSONObject) { var polls = 0 }

        fun dropAll() = synchronized(sockets) { sockets.forEach { it.close(1011, "restart") }; sockets.clear() }

        fun https(r: RecordedRequest): MockResponse {
            val host = r.getHeader("Host").orEmpty().substringBefore(':')
            val path = r.requestUrl!!.encodedPath
            return when (host) {
                "stt-rt.soniox.com" -> if (sonioxAuth(r)) upgrade(SonioxRealtime()) else status(401)
                "api.soniox.com" -> if (sonioxAuth(r)) sonioxRest(r, path.removePrefix("/v1")) else status(401)
                "api.openai.com" -> if (r.getHeader("Authorization") != "Bearer $OPENAI_KEY") status(401) else openAi(r, path)
                "generativelanguage.googleapis.com" -> {
                    val key = r.getHeader("x-goog-api-key") ?: r.requestUrl!!.queryParameter("key")
                    if (key != GEMINI_KEY) status(401) else gemini(r, path)
                }
                else -> status(404)
            }
        }

        fun relay(r: RecordedRequest): MockResponse {
            if (r.getHeader("x-relay-token") != RELAY_TOKEN) return status(401)
            val path = r.requestUrl!!.encodedPath
            return when {
                path == "/engine-key" -> when (JSONObject(r.body.readUtf8()).optString("engine")) {
                    "soniox" -> json(JSONObject().put("key", newTempKey()))
                    "openai" -> json(JSONObject().put("key", OPENAI_KEY))
                    "gemini" -> json(JSONObject().put("api_key", GEMINI_KEY))
                    else -> status(503)
                }
                path == "/soniox-key" -> json(JSONObject().put("api_key", newTempKey()))
                path.startsWith("/soniox/v1/") -> sonioxRest(r, path.removePrefix("/soniox/v1"))
                else -> status(404)
            }
        }

        private fun newTempKey() = "temp:" + UUID.randomUUID().toString().also { tempKeys += "temp:$it" }

        private fun sonioxAuth(r: RecordedRequest): Boolean {
            val key = r.getHeader("Authorization")?.removePrefix("Bearer ")
            return key == SONIOX_KEY || key in tempKeys
        }

        // ── Soniox REST ──

        private fun sonioxRest(r: RecordedRequest, path: String): MockResponse {
            // The rate is counted per caller: its key, or the relay's token.
            val recent = rates.getOrPut(r.getHeader("Authorization") ?: r.getHeader("x-relay-token").orEmpty()) { ArrayDeque() }
            synchronized(recent) {
                val now = System.currentTimeMillis()
                while (recent.isNotEmpty() && now - recent.first() >= 1000) recent.removeFirst()
                if (recent.size >= REST_RATE) {
                    return status(429).setHeader("Retry-After", "1")
                        .setBody(JSONObject().put("message", "rate limit").toString())
                }
                recent.addLast(now)
            }
            val parts = path.trim('/').split('/')
            return when {
                path == "/auth/temporary-api-key" && r.method == "POST" -> json(JSONObject().put("api_key", newTempKey()))
                path == "/files" && r.method == "POST" -> {
                    val id = UUID.randomUUID().toString()
                    files[id] = fileBytes(r.body.readByteArray(), r.getHeader("Content-Type").orEmpty())
                    json(JSONObject().put("id", id))
                }
                parts[0] == "files" && r.method == "DELETE" -> if (files.remove(parts[1]) != null) status(204) else status(404)
                path == "/transcriptions" && r.method == "POST" -> {
                    val cfg = JSONObject(r.body.readUtf8())
                    if (!files.containsKey(cfg.optString("file_id"))) return status(400)
                    val id = UUID.randomUUID().toString()
                    jobs[id] = Job(cfg.getString("file_id"), cfg)
                    json(JSONObject().put("id", id).put("status", "queued"))
                }
                parts[0] == "transcriptions" -> {
                    val job = jobs[parts.getOrNull(1)] ?: return status(404)
                    when {
                        r.method == "DELETE" -> { jobs.remove(parts[1]); status(204) }
                        parts.getOrNull(2) == "transcript" -> json(JSONObject().put("tokens", fileTokens(job)))
                        else -> {
                            val audio = files[job.fileId]
                            json(JSONObject().put("id", parts[1]).put("status", when {
                                audio == null || audio.size < 44 -> "error"
                                // The real Soniox service reports a status that follows its actual
                                // processing. Here the job says processing on its first status
                                // poll and completed on every later one, and it says error only
                                // when the stored file is missing or under 44 bytes.
                                job.polls++ == 0 -> "processing"
                                else -> "completed"
                            }).put("error_message", if (audio == null || audio.size < 44) "audio unreadable" else ""))
                        }
                    }
                }
                else -> status(404)
            }
        }

        /** The uploaded file from a multipart body (its one part's bytes). */
        private fun fileBytes(body: ByteArray, type: String): ByteArray {
            val boundary = ("--" + type.substringAfter("boundary=")).toByteArray(Charsets.ISO_8859_1)
            val text = String(body, Charsets.ISO_8859_1)
            val start = text.indexOf("\r\n\r\n") + 4
            val end = text.indexOf(String(boundary, Charsets.ISO_8859_1), start) - 2
            return body.copyOfRange(start, end)
        }

        /** Tokens for a WAV file: words from loudness, speakers by sentence, then translations. */
        private fun fileTokens(job: Job): JSONArray {
            val wav = files[job.fileId] ?: return JSONArray()
            val target = job.cfg.optJSONObject("translation")?.optString("target_language").orEmpty()
            val diarize = job.cfg.optBoolean("enable_speaker_diarization")
            val out = JSONArray()
            var ms = 0L
            var n = 0
            val speech = Speech(16000, { ms += 200 }) { words ->
                val spk = if (diarize) "${n % 2 + 1}" else null
                val startAt = ms - words.size * 200
                words.forEachIndexed { i, w ->
                    val text = " $w" + if (i == words.lastIndex) "." else ""
                    out.put(token(text, startAt + i * 200, spk, "en", if (target.isEmpty()) "none" else "original"))
                }
                if (target.isNotEmpty()) words.forEachIndexed { i, w ->
                    out.put(token(" " + Speech.translate(w, target) + if (i == words.lastIndex) "." else "",
                        startAt + i * 200, spk, target, "translation"))
                }
                n++
                ms += 400
            }
            speech.feed(wav, 44)
            return out
        }

        private fun token(text: String, at: Long, spk: String?, lang: String, status: String) = JSONObject()
            .put("text", text).put("start_ms", at).put("end_ms", at + 200)
            .put("speaker", spk ?: JSONObject.NULL).put("language", lang).put("translation_status", status)

        // ── OpenAI ──

        private fun openAi(r: RecordedRequest, path: String): MockResponse = when {
            path == "/v1/realtime" -> upgrade(OpenAiRealtime())
            // Any model name in the path gets an answer here, holding only its id. The real OpenAI
            // models endpoint answers 404 for a model it does not have.
            path.startsWith("/v1/models/") -> json(JSONObject().put("id", path.removePrefix("/v1/models/")))
            // No model runs here, unlike the real chat completions endpoint. The reply's current
            // field is the prompt's draft line (or its source line), with each two-letter code
            // prefix replaced by the language word taken from the system message. The prev field
            // echoes the previous translation, or is empty for (none).
            path == "/v1/chat/completions" -> {
                val msgs = JSONObject(r.body.readUtf8()).getJSONArray("messages")
                val user = msgs.getJSONObject(msgs.length() - 1).getString("content")
                val draft = Regex("NEW draft translation \\(on screen\\): (.*)").find(user)?.groupValues?.get(1)
                    ?: Regex("NEW source: (.*)").find(user)!!.groupValues[1]
                val prev = Regex("PREV current translation: (.*)").find(user)!!.groupValues[1]
                // The refined text names the target language in full where the draft has its code.
                val language = Regex("into natural (\\S+?)\\.").find(msgs.getJSONObject(0).getString("content"))!!.groupValues[1]
                val content = JSONObject().put("current", draft.replace(Regex("\\b[a-z]{2}:"), "$language:")).put("prev", if (prev == "(none)") "" else prev)
                json(JSONObject().put("choices", JSONArray().put(JSONObject()
                    .put("message", JSONObject().put("role", "assistant").put("content", content.toString())))))
            }
            path == "/v1/responses" -> {
                val body = JSONObject(r.body.readUtf8())
                // Only a missing model is refused here. Any model name is accepted and no model
                // runs, unlike the real Responses API, which rejects a model it does not have;
                // output_text is the title built by topic.
                if (body.optString("model").isEmpty()) status(400).setBody("""{"error":{"message":"model required"}}""")
                else json(JSONObject().put("output_text", topic(body.optString("input"))))
            }
            else -> status(404)
        }

        // ── Gemini ──

        private fun gemini(r: RecordedRequest, path: String): MockResponse = when {
            path.endsWith("BidiGenerateContent") -> upgrade(GeminiLive())
            // No model runs here, unlike the real generateContent, and the model named in the path
            // is not checked. The reply's one part is topic applied to the first text part of the
            // first content.
            path.endsWith(":generateContent") -> {
                val prompt = JSONObject(r.body.readUtf8()).getJSONArray("contents").getJSONObject(0)
                    .getJSONArray("parts").getJSONObject(0).getString("text")
                json(JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
                    JSONObject().put("parts", JSONArray().put(JSONObject().put("text", topic(prompt))))))))
            }
            // Any model name gets an answer here, holding only its name. The real Gemini models
            // endpoint answers 404 for a model it does not have.
            path.startsWith("/v1beta/models/") -> json(JSONObject().put("name", path.removePrefix("/v1beta/")))
            else -> status(404)
        }

        /** A title from a title prompt: its transcript's first words. */
        private fun topic(prompt: String): String =
            "주제 " + prompt.substringAfter("\n\n").split(Regex("\\s+")).filter { it.isNotBlank() }.take(2).joinToString(" ")

        // ── realtime sockets ──

        private fun upgrade(l: WebSocketListener) = MockResponse().withWebSocketUpgrade(l)

        private abstract inner class Realtime : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets -= webSocket
                webSocket.close(code, null)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
        }

        /** Soniox realtime: a config text frame, then PCM frames; an empty frame ends the stream. */
        private inner class SonioxRealtime : Realtime() {
            private var speech: Speech? = null
            private var ms = 0L
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (text.isEmpty()) { webSocket.close(1000, "done"); return }
                val cfg = JSONObject(text)
                if (!cfg.optString("model").startsWith("stt-rt")) {
                    webSocket.send(JSONObject().put("error_code", 400).put("error_type", "invalid_request")
                        .put("error_message", "unknown model").toString())
                    return
                }
                val target = cfg.optJSONObject("translation")?.optString("target_language")
                val diarize = cfg.optBoolean("enable_speaker_diarization")
                var n = 0
                speech = Speech(16000, { w ->
                    ms += 200
                    webSocket.send(tokens(JSONObject().put("text", " $w").put("is_final", false)))
                }) { words ->
                    val spk = if (diarize) "${n++ % 2 + 1}" else ""
                    val arr = JSONArray()
                    words.forEachIndexed { i, w ->
                        arr.put(JSONObject().put("text", " $w").put("is_final", true).put("language", "en")
                            .put("speaker", spk).put("end_ms", ms)
                            .put("translation_status", if (target != null) "original" else "none"))
                    }
                    arr.put(JSONObject().put("text", ".").put("is_final", true).put("language", "en").put("speaker", spk)
                        .put("translation_status", if (target != null) "original" else "none"))
                    if (target != null) {
                        words.forEach { w ->
                            arr.put(JSONObject().put("text", " " + Speech.translate(w, target)).put("is_final", true)
                                .put("language", target).put("translation_status", "translation"))
                        }
                        arr.put(JSONObject().put("text", ".").put("is_final", true).put("translation_status", "translation"))
                    }
                    arr.put(JSONObject().put("text", "<end>").put("is_final", true))
                    webSocket.send(JSONObject().put("tokens", arr).toString())
                }
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                speech?.feed(bytes.toByteArray())
            }
            private fun tokens(t: JSONObject) = JSONObject().put("tokens", JSONArray().put(t)).toString()
        }

        /** OpenAI realtime: session.update, then base64 24 kHz PCM in input_audio_buffer.append. */
        private inner class OpenAiRealtime : Realtime() {
            private var speech: Speech? = null
            override fun onMessage(webSocket: WebSocket, text: String) {
                val m = JSONObject(text)
                when (m.optString("type")) {
                    "session.update" -> {
                        val session = m.getJSONObject("session")
                        val respond = session.getJSONObject("audio").getJSONObject("input")
                            .getJSONObject("turn_detection").optBoolean("create_response")
                        val target = Regex("language code ([A-Za-z-]+)").find(session.optString("instructions"))?.groupValues?.get(1)
                        speech = Speech(24000, { w ->
                            webSocket.send(JSONObject().put("type", "conversation.item.input_audio_transcription.delta")
                                .put("delta", " $w").toString())
                        }) { words ->
                            webSocket.send(JSONObject().put("type", "conversation.item.input_audio_transcription.completed")
                                .put("transcript", words.joinToString(" ") + ".").toString())
                            if (respond && target != null) {
                                val t = words.joinToString(" ") { Speech.translate(it, target) } + "."
                                for (piece in t.split(" ")) webSocket.send(JSONObject()
                                    .put("type", "response.output_text.delta").put("delta", "$piece ").toString())
                                webSocket.send(JSONObject().put("type", "response.output_text.done").put("text", t).toString())
                            }
                        }
                        webSocket.send(JSONObject().put("type", "session.updated").put("session", session).toString())
                    }
                    "input_audio_buffer.append" -> speech?.feed(Base64.getDecoder().decode(m.getString("audio")))
                }
            }
        }

        /** Gemini Live: setup, then realtimeInput.audio with base64 16 kHz PCM. */
        private inner class GeminiLive : Realtime() {
            private var speech: Speech? = null
            override fun onMessage(webSocket: WebSocket, text: String) {
                val m = JSONObject(text)
                m.optJSONObject("setup")?.let { setup ->
                    if (!setup.optString("model").startsWith("models/")) { webSocket.close(1008, "invalid model"); return }
                    val instruction = setup.optJSONObject("systemInstruction")?.optJSONArray("parts")
                        ?.optJSONObject(0)?.optString("text").orEmpty()
                    val target = Regex("language code ([A-Za-z-]+)").find(instruction)?.groupValues?.get(1)
                    val transcribe = setup.has("inputAudioTranscription")
                    speech = Speech(16000, { w ->
                        if (transcribe) webSocket.send(JSONObject().put("serverContent",
                            JSONObject().put("inputTranscription", JSONObject().put("text", " $w"))).toString())
                    }) { words ->
                        if (transcribe) webSocket.send(JSONObject().put("serverContent",
                            JSONObject().put("inputTranscription", JSONObject().put("text", "."))).toString())
                        val reply = if (target != null) words.joinToString(" ") { Speech.translate(it, target) } + "."
                        else words.joinToString(" ") + "."
                        webSocket.send(JSONObject().put("serverContent", JSONObject().put("modelTurn",
                            JSONObject().put("parts", JSONArray().put(JSONObject().put("text", reply))))).toString())
                        webSocket.send(JSONObject().put("serverContent", JSONObject().put("turnComplete", true)).toString())
                    }
                    webSocket.send(JSONObject().put("setupComplete", JSONObject()).toString())
                    return
                }
                m.optJSONObject("realtimeInput")?.optJSONObject("audio")?.let {
                    speech?.feed(Base64.getDecoder().decode(it.getString("data")))
                }
            }
        }

        private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())
        private fun status(code: Int) = MockResponse().setResponseCode(code)
    }
}
