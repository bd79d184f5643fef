/*
 * Tests of how FileTranscribe.Api deals with HTTP 429. One test runs against the StandIns relay
 * and the other against MockWebServer instances that answer 429 to every request. The http client
 * is built lazily after StandIns.start(). For a mock server, the Endpoint is its /v1 URL with no
 * extra headers.
 */
package com.qualerix.livetranslate.phone

import com.qualerix.livetranslate.Harness
import com.qualerix.livetranslate.SonioxDirectSession
import com.qualerix.livetranslate.stubs.StandIns
import java.io.InterruptedIOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileTranscribeApiTest {
    private val http by lazy { StandIns.start(); SonioxDirectSession.newHttp() }

    @Test fun rateLimitIsWaitedOutThenSucceeds() {
        StandIns.start()
        val backoffs = mutableListOf<Long>()
        val api = FileTranscribe.Api(http, FileTranscribe.Endpoint.relay(StandIns.relayUrl, StandIns.RELAY_TOKEN),
            FileTranscribeThrottle(spacingMs = 0), onBackoff = { backoffs += it })
        val wav = Harness.tones(3000)
        val file = api.upload("a.wav", wav.size.toLong(), "audio/wav", { wav.inputStream() }, {})
        val id = api.create(FileTranscribe.config(file, "ko"))
        // Waits just over a second first. REST_RATE + 1 status calls must then take at least 1000
        // ms and report exactly one backoff of 1000 ms.
        Thread.sleep(1100)
        val t0 = System.currentTimeMillis()
        repeat(StandIns.REST_RATE + 1) { api.status(id) }
        assertTrue(System.currentTimeMillis() - t0 >= 1000)
        assertEquals(listOf(1000L), backoffs)
    }

    private fun always429(retryAfter: String) = MockWebServer().apply {
        repeat(10) { enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", retryAfter)) }
        start()
    }

    @Test fun persistentRateLimitEndsInApiErrorAndCancelEndsAWait() {
        val server = always429("0")
        val api = FileTranscribe.Api(http, FileTranscribe.Endpoint(server.url("/v1").toString(), emptyMap()))
        try { api.status("x"); fail() } catch (e: FileTranscribe.ApiError) { assertEquals(429, e.code) }
        // With Retry-After "0" there is no wait, and the call gives up after six requests with
        // ApiError code 429.
        assertEquals(6, server.requestCount)
        server.shutdown()

        val slow = always429("30")
        val waiting = FileTranscribe.Api(http, FileTranscribe.Endpoint(slow.url("/v1").toString(), emptyMap()))
        // With Retry-After "30", cancel() after 300 ms must end the wait with
        // InterruptedIOException after only the first request.
        Thread { Thread.sleep(300); waiting.cancel() }.start()
        try { waiting.status("x"); fail() } catch (e: InterruptedIOException) { assertEquals(1, slow.requestCount) }
        slow.shutdown()
    }
}
