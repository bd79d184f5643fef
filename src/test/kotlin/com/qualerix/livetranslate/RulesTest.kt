/*
 * Plain JUnit checks of session-control transitions, sentence closing, caption wrapping and row
 * building, replay padding, turn pairing and credential status mapping. Each test drives a class
 * directly and asserts on the effects or output it returns. Only the credential test talks to a
 * local MockWebServer.
 */
package com.qualerix.livetranslate

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the live jobs rest on: session states, sentence building, caption rows, keys. */
class RulesTest {
    private fun tok(text: String, tr: Boolean = false, final: Boolean = true) = SonioxToken(text, final, tr)

    /**
     * Drives a control to Live: the single FetchKey from startFetch gives the generation, then
     * keyOk and open are called with it.
     */
    private fun SessionControl.live(): Int {
        val g = (startFetch().single() as Effect.FetchKey).gen
        keyOk(g); open(g)
        return g
    }

    @Test fun sessionControl() {
        val s = SessionControl(Mode.Translate, "ko", "")
        val g = (s.startFetch().single() as Effect.FetchKey).gen
        val delays = mutableListOf<Long>()
        var gen = g
        repeat(6) {
            delays += (s.keyFail(gen).single() as Effect.ScheduleBackoff).also { gen = it.gen }.delayMs
            s.backoffExpire(gen)
            gen = (s.startFetch().single() as Effect.FetchKey).gen
        }
        // Each failure's backoff doubles from 500 ms and stops at 8,000 ms, giving 500, 1000,
        // 2000, 4000, 8000, 8000.
        assertEquals(listOf(500L, 1000L, 2000L, 4000L, 8000L, 8000L), delays)
        // A keyOk for the first, stale generation yields no effects and leaves the state at
        // FetchingKey.
        assertEquals(emptyList<Effect>(), s.keyOk(g))
        assertEquals(Conn.FetchingKey, s.conn)

        val live = SessionControl(Mode.Translate, "ko", "")
        live.live()
        // Changing the target while live only closes the socket, after which a new fetch may
        // start.
        assertEquals(listOf(Effect.CloseSocket), live.userSet(Mode.Translate, "ja", ""))
        assertTrue(live.canStartFetch())
        live.live()
        // Turning Off closes the socket and the mic, and no fetch may start afterwards.
        assertEquals(listOf(Effect.CloseSocket, Effect.MicOff), live.userSet(Mode.Off, "ja", ""))
        assertTrue(live.offIsSilent() && !live.canStartFetch())
    }

    @Test fun segmenterClosesSentences() {
        val closed = mutableListOf<ClosedSentence>()
        val plain = SonioxSegmenter(translating = false) { closed += it }
        // " Dr." does not end a sentence, so the following " Kim." closes "Ask Dr. Kim." as one
        // sentence.
        plain.onTokens(listOf(tok(" Ask"), tok(" Dr.")))
        assertEquals(0, closed.size)
        plain.onTokens(listOf(tok(" Kim.")))
        assertEquals("Ask Dr. Kim.", closed.single().src)
        // Twenty tokens ending in a comma close a second sentence.
        plain.onTokens((1..19).map { tok(" w$it") } + tok(" then,"))
        assertEquals(2, closed.size)

        val tr = SonioxSegmenter(translating = true) { closed += it }
        tr.onTokens(listOf(tok(" hi"), tok("<end>")))
        // In translating mode, <end> alone adds no closed sentence.
        assertEquals(2, closed.size)
        tr.onTokens(listOf(tok(" 안녕", tr = true)))
        assertEquals("안녕", closed.last().tgt)
        tr.onTokens(listOf(tok(" 하세요", tr = true)))
        // A later translation token extends the last sentence's target.
        assertEquals("안녕 하세요", closed.last().tgt)
    }

    @Test fun captionRows() {
        assertEquals(listOf("aaa bbb", "ccc"), CaptionLayout.wrap("aaa bbb ccc", 7))
        // Text without spaces is still split: four CJK characters at width 4 give two rows of two.
        assertEquals(listOf("一二", "三四"), CaptionLayout.wrap("一二三四", 4))
        assertEquals("three", CaptionLayout.tail("one two three", 9))
        assertEquals("四五", CaptionLayout.tail("一二三四五", 6))

        val layout = CaptionLayout(anchorBottom = false, visualBreak = false)
        val closed = listOf(CaptionEntry("a", "A"), CaptionEntry("b", "b"), CaptionEntry("c", "C"))
        fun texts(input: CaptionInput, mode: Mode = Mode.Translate) =
            layout.build(input, mode, 40, 4).map { it.text }.filter { it.isNotEmpty() }
        assertEquals(listOf("b", "C", "open text"), texts(CaptionInput(closed, "", "open text", 3)))
        // With the same last field, the shorter open text "open" still shows as "open text". A new
        // value of 4 shows "new".
        assertEquals(listOf("b", "C", "open text"), texts(CaptionInput(closed, "", "open", 3)))
        assertEquals(listOf("b", "C", "new"), texts(CaptionInput(closed, "", "new", 4)))
        layout.hideEcho = true
        // With hideEcho on, Translate leaves out the entry whose source and target match, while
        // Dictation shows the sources.
        assertEquals(listOf("A", "C"), texts(CaptionInput(closed, "", "", 5)))
        assertEquals(listOf("b", "c"), texts(CaptionInput(closed, "", "", 5), Mode.Dictation))
    }

    @Test fun shortReplayIsPaddedToAChunk() {
        val file = java.io.File.createTempFile("replay", ".pcm").apply { writeBytes(ByteArray(1000)); deleteOnExit() }
        val chunks = java.util.concurrent.LinkedBlockingQueue<ShortArray>()
        // The replay file holds only 500 samples, yet the first chunk delivered is a full CHUNK.
        val capture = AudioCapture(file) { chunks += it }
        capture.start()
        val first = chunks.poll(2, java.util.concurrent.TimeUnit.SECONDS)
        capture.stop()
        assertEquals(AudioCapture.CHUNK, first?.size)
    }

    @Test fun turnTokensPairInOrder() {
        val out = mutableListOf<List<SonioxToken>>()
        val t = TurnTokens(true) { out += it }
        t.srcFinal("one"); t.srcFinal("two"); t.tgtFinal("하나"); t.tgtFinal(TurnTokens.NO_TRANSLATION)
        // Sources pair with targets in order. NO_TRANSLATION gives the second source status "none"
        // and its <end> an empty status.
        assertEquals(listOf("one", "하나", "<end>"), out[0].map { it.text })
        assertEquals(listOf("two" to "none", "<end>" to ""), out[1].map { it.text to it.status })
    }

    @Test fun engineCredentialsMapRelayStatuses() {
        val http = OkHttpClient()
        // A saved key skips the relay and comes back with the engine's default model.
        assertEquals(KeyResult.Ok("k", EngineKind.OpenAI.defaultModel),
            EngineCredentials.fetch(http, EngineKind.OpenAI, "k", "", ""))
        val server = MockWebServer()
        listOf(401, 403, 503, 500).forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        val got = (1..4).map { EngineCredentials.fetch(http, EngineKind.Gemini, "", server.url("/").toString(), "t") }
        // Relay statuses 401, 403 and 503 map to Fatal, while 500 maps to Fail.
        assertEquals(listOf(true, true, true, false), got.map { it is KeyResult.Fatal })
        assertTrue(got.last() is KeyResult.Fail)
        // The first request carries the relay token in the x-relay-token header.
        assertEquals("t", server.takeRequest().getHeader("x-relay-token"))
        server.shutdown()
    }
}
