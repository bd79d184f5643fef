/*
 * Robolectric tests of PhoneActivity's live captions, microphone permission and key-check panel.
 * Before each test, setUp starts StandIns, calls Harness.replay on the files directory and grants
 * RECORD_AUDIO. launch writes Prefs and PhonePrefs through a lambda before building the activity;
 * by default it only marks the app as onboarded. liveRun is shared by the engine tests: it waits
 * for rows, switches to Mode.Off and expects exactly one stored transcript that later gains a
 * title.
 */
package com.qualerix.livetranslate.phone

import android.Manifest
import com.qualerix.livetranslate.EngineKind
import com.qualerix.livetranslate.Harness
import com.qualerix.livetranslate.Mode
import com.qualerix.livetranslate.Prefs
import com.qualerix.livetranslate.click
import com.qualerix.livetranslate.modeLabel
import com.qualerix.livetranslate.stubs.StandIns
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class PhoneTest {
    private var controller: ActivityController<PhoneActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        StandIns.start()
        Harness.replay(app.filesDir, 3000, 6000)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After fun tearDown() { controller?.pause()?.stop()?.destroy() }

    private fun launch(setup: (Prefs, PhonePrefs) -> Unit = { _, pp -> pp.onboarded = true }): PhoneActivity {
        setup(Prefs(app), PhonePrefs(app))
        return Robolectric.buildActivity(PhoneActivity::class.java).also { controller = it }.setup().get()
    }

    private fun liveRun(a: PhoneActivity) {
        Harness.waitFor(what = "translated rows") { a.captions.text.contains("ko:") }
        Harness.waitFor(what = "a closed sentence") { a.session.pipeline!!.records().isNotEmpty() }
        // Clicking the Off mode label must stop the mic, and the transcript must be listed by
        // then. The title may come later, so it is polled by reloading from the store.
        a.window.decorView.click(modeLabel(Mode.Off))
        assertFalse(a.session.control.mic)
        val tr = a.store.list().single()
        assertTrue(tr.sentences.isNotEmpty())
        Harness.waitFor(what = "a title") { a.store.load(tr.id)!!.title.isNotEmpty() }
    }

    @Test fun openAiKeyGivesRowsAndATitledTranscript() {
        liveRun(launch { p, pp -> pp.onboarded = true; pp.engine = EngineKind.OpenAI; p.openaiKey = StandIns.OPENAI_KEY })
    }

    @Test fun geminiThroughTheRelayGivesRowsAndATitledTranscript() {
        // No key is stored here. direct = false comes together with relayUrl and relayToken.
        liveRun(launch { p, pp ->
            pp.onboarded = true; pp.engine = EngineKind.Gemini; pp.direct = false
            p.relayUrl = StandIns.relayUrl; p.relayToken = StandIns.RELAY_TOKEN
        })
    }

    @Test fun micDenialIsCounted() {
        // Denies RECORD_AUDIO after setUp granted it, so the activity must ask for it at launch.
        // Answering PERMISSION_DENIED for every requested permission must raise micDenials to 1.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val a = launch()
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
        assertEquals(1, a.pp.micDenials)
    }

    @Test fun keyChecksShowTheirMessagesAndStoreTheKey() {
        // onboarded is not set, so the activity opens the "keys" queue item at launch. The panel's
        // second child is the key field.
        val a = launch { _, pp -> pp.engine = EngineKind.OpenAI; pp.direct = true }
        assertEquals("keys", a.queue.current)
        val key = a.panel.getChildAt(1) as android.widget.EditText
        key.setText(StandIns.OPENAI_KEY)
        a.panel.click("확인")
        Harness.waitFor(what = "check result") { a.panelMessage.text.contains(EngineKind.OpenAI.defaultModel) }
        // A good key shows the engine's defaultModel and records "ok" under "OpenAI" in
        // keyChecked.
        assertEquals("ok", a.pp.keyChecked["OpenAI"])
        key.setText("wrong")
        a.panel.click("확인")
        Harness.waitFor(what = "refusal") { a.panelMessage.text.contains("(401)") }
        // After picking the Soniox label and checking the Soniox test key, the panel shows "Soniox
        // 키를 넣어 주세요", yet the key is still saved as sonioxKey.
        a.panel.click(EngineKind.Soniox.label)
        (a.panel.getChildAt(1) as android.widget.EditText).setText(StandIns.SONIOX_KEY)
        a.panel.click("확인")
        Harness.waitFor(what = "wrong-engine message") { a.panelMessage.text.contains("Soniox 키를 넣어 주세요") }
        assertEquals(StandIns.SONIOX_KEY, a.prefs.sonioxKey)
        // Closing the panel marks onboarding done, and a relaunch with no pref changes opens no
        // queue item.
        a.panel.click("닫기")
        assertTrue(a.pp.onboarded)
        // The first controller is taken down and cleared here, so tearDown deals only with the
        // relaunched one.
        controller!!.pause().stop().destroy()
        controller = null
        assertEquals(null, launch { _, _ -> }.queue.current)
    }
}
