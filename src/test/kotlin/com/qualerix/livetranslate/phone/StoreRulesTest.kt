/*
 * Plain JUnit checks of TranscriptStore and of FileTranscribe's pure helpers. transcriptStore
 * works in a temp directory through create, upsert, save and list. fileSentences builds tokens
 * with t() and checks how toSentences pairs source and translation, and errorText pins the user
 * message for each form of HTTP error body.
 */
package com.qualerix.livetranslate.phone

import com.qualerix.livetranslate.SonioxToken
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the transcript and file jobs rest on. */
class StoreRulesTest {
    @Test fun transcriptStore() {
        val dir = Files.createTempDirectory("tr").toFile()
        val store = TranscriptStore(dir)
        val a = store.create(1_000L, "Soniox", "ko", "")
        assertTrue(store.upsert(a, TranscriptStore.Sentence("1", 5_000, "x", "", "")))
        store.save(a)
        // A second transcript with the same start time, created after the first was saved, gets
        // that id with "-1" appended.
        assertEquals(a.id + "-1", store.create(1_000L, "Soniox", "ko", "").id)
        assertTrue(store.upsert(a, TranscriptStore.Sentence("2", 9_000, "y", "", "")))
        // Upserting id "1" again replaces its text, and an identical repeat of "2" returns false.
        // The order stays x2, y, and ended is 9 000 even though sentence "1" now has 20 000.
        assertTrue(store.upsert(a, TranscriptStore.Sentence("1", 20_000, "x2", "X", "")))
        assertFalse(store.upsert(a, TranscriptStore.Sentence("2", 9_000, "y", "", "")))
        assertEquals(listOf("x2", "y"), a.sentences.map { it.src })
        assertEquals(9_000L, a.ended)
        store.save(a)
        // A broken JSON file in the directory is left out of list() rather than making it fail,
        // and a saved transcript with no sentences is not listed.
        java.io.File(dir, "broken.json").writeText("{not json")
        assertEquals(listOf(a.id), store.list().map { it.id })
        a.sentences.clear()
        store.save(a)
        assertTrue(store.list().isEmpty())
    }

    private fun t(ms: Long, text: String, spk: String, status: String) = FileTranscribe.Token(ms,
        SonioxToken(text, true, status == "translation", status = status, speaker = spk))

    @Test fun fileSentences() {
        val split = FileTranscribe.toSentences(listOf(
            t(0, "Hi", "1", "original"), t(100, " there", "2", "original"),
            t(0, "안녕", "1", "translation"), t(100, " 거기", "2", "translation"),
        ))
        // Two speakers give two sentences, each paired with its translation, with the leading
        // space dropped.
        assertEquals(listOf("Hi" to "1", "there" to "2"), split.map { it.src to it.spk })
        assertEquals(listOf("안녕", "거기"), split.map { it.tgt })

        val untranslated = FileTranscribe.toSentences(listOf(t(0, "One.", "1", "none"), t(300, " Two.", "1", "none")))
        // With status "none", each period ends a sentence whose tgt copies its src, and startMs is
        // the token's time.
        assertEquals(listOf("One." to "One.", "Two." to "Two."), untranslated.map { it.src to it.tgt })
        assertEquals(listOf(0L, 300L), untranslated.map { it.startMs })

        val crossing = FileTranscribe.toSentences(listOf(
            t(0, "Hi", "1", "original"), t(100, " there", "2", "original"), t(0, "전부", "1", "translation"),
        ))
        // A single translation for both speakers' originals gives a third sentence with an empty
        // src that holds "전부".
        assertEquals(listOf("Hi", "there", ""), crossing.map { it.src })
        assertEquals("전부", crossing.last().tgt)
    }

    @Test fun errorText() {
        assertEquals("인증 실패(401). 키나 릴레이 토큰을 확인해 주세요", FileTranscribe.errorText(401, "{}"))
        assertEquals("Soniox 요청 한도에 도달했어요(429) · slow", FileTranscribe.errorText(429, """{"message":"slow"}"""))
        // The "error" field follows the status and the "message" field follows the 429 text. A
        // body that is not JSON gives only "HTTP 502".
        assertEquals("HTTP 500 boom", FileTranscribe.errorText(500, """{"error":"boom"}"""))
        assertEquals("HTTP 502", FileTranscribe.errorText(502, "<html>"))
    }
}
