/*
 * Runs the Gemini engine against servers started by StandIns. One test feeds tone audio and
 * expects a translated sentence followed by a drop; the other expects a rejected key to be fatal
 * before any open. Each callback counts down its own latch, so the tests tell outcomes apart by
 * which latches reached zero.
 */
package com.qualerix.livetranslate

import com.qualerix.livetranslate.stubs.StandIns
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeminiLiveEngineTest {
    private val http by lazy { StandIns.start(); SonioxDirectSession.newHttp() }
    private val opened = CountDownLatch(1)
    private val fatal = CountDownLatch(1)
    private val dropped = CountDownLatch(1)

    @Before fun setUp() = StandIns.start()

    /**
     * Callbacks are passed in the order open, fatal, drop.
     */
    private fun engine(p: CaptionPipeline, cfg: Cfg) = Engines.create(EngineKind.Gemini, http, cfg, p::onTokens,
        { opened.countDown() }, { fatal.countDown() }, { dropped.countDown() })

    @Test fun audioBecomesATranslatedSentenceAndACloseIsADrop() {
        val p = CaptionPipeline(true, "ko") {}
        val e = engine(p, Cfg(true, "ko", ""))
        e.connect(StandIns.GEMINI_KEY, EngineKind.Gemini.defaultModel)
        assertTrue(opened.await(10, TimeUnit.SECONDS))
        val pcm = ShortArray(Harness.tones(4000).size / 2)
        // The tone bytes are read back as little-endian 16-bit samples and sent in
        // AudioCapture.CHUNK-sized pieces.
        ByteBuffer.wrap(Harness.tones(4000)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
        pcm.toList().chunked(AudioCapture.CHUNK).forEach { e.sendPcm(it.toShortArray()) }
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s until the first sentence is recorded.
        while (p.records().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        val r = p.records().single()
        assertTrue(r.toString(), r.src.endsWith(".") && r.tgt.startsWith("ko:"))
        assertTrue(e.bytesSent > 0)
        StandIns.dropAll()
        assertTrue(dropped.await(10, TimeUnit.SECONDS))
        // A drop after the session was live must not also report fatal.
        assertTrue(fatal.count == 1L)
    }

    @Test fun rejectedKeyIsFatal() {
        engine(CaptionPipeline(false, "none") {}, Cfg(false, "none", "")).connect("bad", EngineKind.Gemini.defaultModel)
        assertTrue(fatal.await(10, TimeUnit.SECONDS))
        // The fatal report must come without any open.
        assertTrue(opened.count == 1L)
    }
}
