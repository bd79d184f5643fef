/*
 * Robolectric tests that launch GlassesActivity with preferences written beforehand, then check
 * what its captions, status line and session control show. Before every test, setUp starts
 * StandIns and calls Harness.replay on the files directory. Each test writes Prefs through launch
 * and builds the activity to its resumed state. It then polls with Harness.waitFor until the
 * caption text or connection state matches. tearDown takes the single stored controller back down.
 */
package com.qualerix.livetranslate.glasses

import android.view.KeyEvent
import com.qualerix.livetranslate.Conn
import com.qualerix.livetranslate.DisplaySettings
import com.qualerix.livetranslate.Harness
import com.qualerix.livetranslate.Mode
import com.qualerix.livetranslate.Prefs
import com.qualerix.livetranslate.stubs.StandIns
import java.util.concurrent.TimeUnit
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
class GlassesTest {
    private var controller: ActivityController<GlassesActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        StandIns.start()
        Harness.replay(app.filesDir, 3000, 6000)
    }

    @After fun tearDown() { controller?.pause()?.stop()?.destroy() }

    /**
     * Prefs are written before buildActivity so the activity already sees them during setup(). The
     * controller is kept so tearDown can pause, stop and destroy it.
     */
    private fun launch(setup: Prefs.() -> Unit): GlassesActivity {
        Prefs(app).setup()
        return Robolectric.buildActivity(GlassesActivity::class.java).also { controller = it }.setup().get()
    }

    private fun GlassesActivity.shown() = captions.text.toString()

    @Test fun translateShowsTranslatedRows() {
        val a = launch { sonioxKey = StandIns.SONIOX_KEY; mode = Mode.Translate; target = "ja" }
        Harness.waitFor(what = "translated rows") { a.shown().contains("ja:") }
        assertEquals(Conn.Live, a.session.control.conn)
    }

    @Test fun dictationShowsSourceRows() {
        val a = launch { sonioxKey = StandIns.SONIOX_KEY; mode = Mode.Dictation }
        Harness.waitFor(what = "closed source sentence") { a.session.pipeline?.records()?.isNotEmpty() == true }
        // A dictation row must hold a sentence end but no colon, unlike the "ja:" form the
        // translate test waits for.
        assertTrue(a.shown(), a.shown().contains("."))
        assertFalse(a.shown(), a.shown().contains(":"))
    }

    @Test fun refinerTextReplacesClosedTranslation() {
        val a = launch { sonioxKey = StandIns.SONIOX_KEY; openaiKey = StandIns.OPENAI_KEY }
        // Both keys are stored and mode and target are left as stored, so this passes only once
        // the caption holds "Korean:".
        Harness.waitFor(what = "refined row") { a.shown().contains("Korean:") }
    }

    @Test fun keyComesFromRelayWhenNoneIsStored() {
        val a = launch { relayUrl = StandIns.relayUrl; relayToken = StandIns.RELAY_TOKEN }
        // No sonioxKey is stored here, only relayUrl and relayToken, so "ko:" rows show the
        // session started from the relay.
        Harness.waitFor(what = "live captions through the relay key") { a.shown().contains("ko:") }
    }

    @Test fun refusedKeyEndsFatalWithoutReconnect() {
        val a = launch { sonioxKey = "wrong" }
        Harness.waitFor(what = "fatal") { a.session.control.conn == Conn.Fatal }
        assertTrue(a.status.text.toString(), a.status.text.contains("401"))
        // Runs the main looper 20 seconds ahead so that any delayed reconnect would have had time
        // to fire. The state must still be Conn.Fatal afterwards.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS)
        assertEquals(Conn.Fatal, a.session.control.conn)
    }

    @Test fun centreTogglesOffAndUpStopsAtMaxFont() {
        // fontSp starts one below DisplaySettings.MAX_FONT, so the first of the two DPAD_UP
        // presses reaches the maximum and the second must leave it there.
        val a = launch { sonioxKey = StandIns.SONIOX_KEY; mode = Mode.Both; fontSp = DisplaySettings.MAX_FONT - 1 }
        Harness.waitFor(what = "rows") { a.shown().isNotBlank() }
        // Centre turns Mode.Both into Mode.Off, with the mic off and the captions blank. ENTER
        // then brings Mode.Both back.
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(Mode.Off, a.session.control.mode)
        assertFalse(a.session.control.mic)
        assertTrue(a.shown().isBlank())
        a.onKeyDown(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(Mode.Both, a.session.control.mode)
        repeat(2) { a.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)) }
        assertEquals(DisplaySettings.MAX_FONT, a.prefs.fontSp)
    }
}
