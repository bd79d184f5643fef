/*
 * Robolectric tests of the phone's transcript features: transcribing a picked WAV file, the
 * transcript list with rename and delete, and sharing as text and PDF. setUp starts StandIns, and
 * launch writes onboarded, Mode.Off and a sonioxKey before building the activity. transcribe
 * writes the file, answers the document picker with it and polls the panel message. saved writes
 * one transcript straight into the store for the list and sharing tests.
 */
package com.qualerix.livetranslate.phone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.qualerix.livetranslate.Harness
import com.qualerix.livetranslate.Prefs
import com.qualerix.livetranslate.click
import com.qualerix.livetranslate.stubs.StandIns
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PhoneTranscriptsTest {
    private var controller: ActivityController<PhoneActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = StandIns.start()

    @After fun tearDown() { controller?.pause()?.stop()?.destroy() }

    private fun launch(sonioxKey: String = StandIns.SONIOX_KEY): PhoneActivity {
        PhonePrefs(app).apply { onboarded = true; mode = com.qualerix.livetranslate.Mode.Off }
        Prefs(app).sonioxKey = sonioxKey
        return Robolectric.buildActivity(PhoneActivity::class.java).also { controller = it }.setup().get()
    }

    /** Picks a WAV of tone bursts through the document result and waits for the panel's last word. */
    private fun transcribe(a: PhoneActivity, until: (String) -> Boolean): Boolean {
        val pcm = Harness.tones(3000, 6000)
        val wav = File(app.cacheDir, "talk.wav")
        // A 44-byte little-endian WAV header for 16-bit mono PCM at 16000 Hz. The byte rate is
        // 32000 (16000 × 2) and the block align is 2. The RIFF size, 36 + the data length, counts
        // everything after the first 8 bytes.
        wav.writeBytes(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(16000).putInt(32000).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size).array() + pcm)
        a.window.decorView.click("파일")
        // Clicking "파일" must start ACTION_OPEN_DOCUMENT for a result. The test answers RESULT_OK
        // with a file Uri in place of a real picker.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
        // waited latches true once the message has contained "요청 한도", the phrase in the 429 text
        // that StoreRulesTest pins. The caller thus learns whether a rate-limit wait was shown at
        // any point.
        var waited = false
        Harness.waitFor(what = "file transcription") {
            waited = waited || a.panelMessage.text.contains("요청 한도")
            until(a.panelMessage.text.toString())
        }
        return waited
    }

    @Test fun fileBecomesATranscriptWithSpeakersAndTranslations() {
        val a = launch()
        // The run must both show a 429 wait and end with a message starting "완료". The transcript
        // then has speakers "1" and "2", and every sentence has a non-empty source and a "ko:"
        // translation.
        assertTrue("429 shown and waited out", transcribe(a) { it.startsWith("완료") })
        val tr = a.store.list().single()
        assertEquals(listOf("1", "2"), tr.speakerIds)
        assertTrue(tr.sentences.all { it.tgt.startsWith("ko:") && it.src.isNotEmpty() })
        Harness.waitFor(what = "title") { a.store.load(tr.id)!!.title.isNotEmpty() }
    }

    @Test fun refusedKeyShowsTheAuthErrorAndCancelStops() {
        // A refused key must show the 401 text that FileTranscribe.errorText gives.
        transcribe(launch("wrong")) { it.contains("인증 실패(401)") }
        controller!!.pause().stop().destroy()
        val a = launch()
        // The predicate clicks "취소" when "전사 중" shows, and it also accepts "취소했어요", so the poll
        // ends on whichever is seen first. Nothing may be stored after cancelling.
        transcribe(a) { it.contains("전사 중").also { busy -> if (busy) a.panel.click("취소") } || it == "취소했어요" }
        Harness.waitFor(what = "cancelled") { a.panelMessage.text.toString() == "취소했어요" }
        assertTrue(a.store.list().isEmpty())
    }

    /**
     * One sentence 90 000 ms after the start, which the list shows as "안녕. · 1분"; the tests below
     * open the transcript by that label.
     */
    private fun saved(a: PhoneActivity) = a.store.create(System.currentTimeMillis(), "Soniox", "ko", "").also {
        a.store.upsert(it, TranscriptStore.Sentence("0", it.started + 90_000, "Hi.", "안녕.", "1"))
        a.store.save(it)
    }

    @Test fun listRenameAndDelete() {
        val a = launch()
        val tr = saved(a)
        a.window.decorView.click("기록")
        // The list's first child is the day heading "오늘", since the transcript starts now.
        assertEquals("오늘", (a.panel.getChildAt(0) as android.widget.TextView).text)
        a.panel.click("안녕. · 1분")
        (a.panel.getChildAt(0) as android.widget.EditText).setText("점심")
        (a.panel.getChildAt(1) as android.widget.EditText).setText("지수")
        a.panel.click("저장")
        val back = a.store.load(tr.id)!!
        assertEquals("점심" to "user", back.title to back.titleSource)
        assertEquals("지수", back.speakerName("1"))
        a.panel.click("삭제")
        assertTrue(a.store.list().isEmpty())
    }

    @Test fun sharesTextAndPdf() {
        val a = launch()
        val tr = saved(a)
        a.window.decorView.click("기록")
        a.panel.click("안녕. · 1분")
        a.panel.click("텍스트 공유")
        // The shared text must equal toText() exactly. The PDF arrives as a content Uri, and
        // because the shadow PDF writes its text as readable strings, "Hi." can be found in it.
        assertEquals(tr.toText(), shadowOf(a).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        a.panel.click("PDF 공유")
        val uri = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertTrue(app.contentResolver.openInputStream(uri)!!.reader(Charsets.UTF_8).readText().let { it.startsWith("%PDF") && it.contains("Hi.") })
    }
}
