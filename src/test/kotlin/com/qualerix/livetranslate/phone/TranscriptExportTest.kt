/*
 * Robolectric tests that TranscriptExport.turns groups sentences the same way toText() heads them,
 * and that TranscriptPdf.write puts the title, headings and sentences into a PDF of several pages.
 * transcript() builds n rounds of four sentences in filesDir, with speaker "2" named "민수".
 */
package com.qualerix.livetranslate.phone

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TranscriptExportTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun transcript(n: Int = 1): TranscriptStore.Transcript {
        val store = TranscriptStore(File(app.filesDir, "t"))
        val tr = store.create(1_000_000L, "Soniox", "ko", "").apply { title = "회의"; speakers["2"] = "민수" }
        var k = 0
        repeat(n) {
            // Each round holds speaker "1", an unlabelled sentence, a translation-only sentence
            // with an empty src, and speaker "2". Because k++ runs before the time is computed, id
            // "0" gets time 1 000 001.
            store.upsert(tr, TranscriptStore.Sentence("${k++}", 1_000_000L + k, "Hello there.", "안녕하세요.", "1"))
            store.upsert(tr, TranscriptStore.Sentence("${k++}", 1_000_000L + k, "Unlabelled.", "라벨 없음.", ""))
            store.upsert(tr, TranscriptStore.Sentence("${k++}", 1_000_000L + k, "", "번역만.", ""))
            store.upsert(tr, TranscriptStore.Sentence("${k++}", 1_000_000L + k, "Second voice.", "두 번째.", "2"))
        }
        return tr
    }

    @Test fun turnsFollowTheTextExportsHeadings() {
        val tr = transcript()
        val fromText = Regex("^\\[(.+)]$", RegexOption.MULTILINE).findAll(tr.toText()).map { it.groupValues[1] }.toList()
        val turns = TranscriptExport.turns(tr)
        assertEquals(fromText, turns.mapNotNull { it.heading })
        // The unlabelled sentence joins speaker 1's turn, so the first turn holds 2 sentences and
        // the headings are 화자 1, 번역, 민수.
        assertEquals(listOf("화자 1", "번역", "민수"), fromText)
        assertEquals(2, turns[0].sentences.size)
    }

    @Test fun pdfPagesHoldTitleHeadingsAndSentences() {
        val out = File(app.cacheDir, "t.pdf")
        TranscriptPdf.write(app, transcript(12), out)
        val pdf = out.readText()
        assertTrue(pdf.startsWith("%PDF-"))
        val pages = pdf.split("/Type /Page ").drop(1)
        // Twelve rounds, 48 sentences, must take at least two pages. Pages are counted by "/Type
        // /Page " with its trailing space, which does not match "/Type /Pages".
        assertTrue(pages.size >= 2)
        for (s in listOf("회의", "화자 1", "민수", "번역", "Hello there.", "두 번째.")) assertTrue(s, pdf.contains(s))
    }
}
