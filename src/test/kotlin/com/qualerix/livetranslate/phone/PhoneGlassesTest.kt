/*
 * Robolectric tests of PhoneActivity pairing with a GlassesActivity in the same process, plus its
 * settings panel and calendar offers. The pairing test runs both activities and reads the
 * six-digit code from the glasses' code view. It fills the phone's panel fields found by clicking
 * labels and polls with Harness.waitFor. The calendar tests register the nested Calendar provider,
 * whose shared events list decides what a query returns. Every launched controller goes into
 * controllers, and tearDown takes each down inside runCatching so one already destroyed does not
 * stop the rest.
 */
package com.qualerix.livetranslate.phone

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ActivityInfo
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import android.view.WindowManager
import android.widget.EditText
import com.qualerix.livetranslate.Harness
import com.qualerix.livetranslate.Mode
import com.qualerix.livetranslate.Prefs
import com.qualerix.livetranslate.click
import com.qualerix.livetranslate.glasses.GlassesActivity
import com.qualerix.livetranslate.link.LinkHandshake
import com.qualerix.livetranslate.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PhoneGlassesTest {
    private val controllers = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() { controllers.forEach { runCatching { it.pause().stop().destroy() } } }

    private fun <T : android.app.Activity> launch(c: Class<T>): T =
        Robolectric.buildActivity(c).also { controllers += it }.setup().get()

    private fun phone(): PhoneActivity {
        // Every phone launch writes onboarded and Mode.Dictation first, so a relaunched phone
        // starts from the same prefs.
        PhonePrefs(app).apply { onboarded = true; mode = Mode.Dictation }
        return launch(PhoneActivity::class.java)
    }

    @Test fun phonePairsWithTheGlassesCodeAndResumesAfterARestart() {
        StandIns.start()
        Harness.replay(app.filesDir, 3000, 6000, 3000, 6000)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The glasses start in Mode.Off, and the assertion below shows they take the phone's
        // Mode.Dictation once linked.
        Prefs(app).apply { mode = Mode.Off; sonioxKey = StandIns.SONIOX_KEY }
        val glasses = launch(GlassesActivity::class.java)
        // Waits until tcpPort is above zero, so the address is built only once both the code and
        // the port are there.
        Harness.waitFor(what = "code and port") { glasses.code.text.isNotEmpty() && glasses.server.tcpPort > 0 }
        val code = Regex("폰 연결 (\\d{6})").find(glasses.code.text)!!.groupValues[1]
        val address = "127.0.0.1:${glasses.server.tcpPort}"
        var p = phone()

        // The panel's first two children must be the code field and then the address field; a
        // change to the panel layout breaks these casts.
        fun connect(with: String) {
            p.window.decorView.click("안경")
            (p.panel.getChildAt(0) as EditText).setText(with)
            (p.panel.getChildAt(1) as EditText).setText(address)
            p.panel.click("연결")
        }
        // Picks a six-digit code sure to differ from the real one: "111111" when the real code is
        // "000000", otherwise "000000".
        connect(if (code == "000000") "111111" else "000000")
        // The wrong code must show as LinkHandshake.reasonText("code"), the same reason LinkTest
        // gets for a bad code.
        Harness.waitFor(what = "code error") { p.panelMessage.text == LinkHandshake.reasonText("code") }
        p.panel.click("닫기")
        connect(code)
        Harness.waitFor(what = "glasses state on the phone") { p.glassesState.contains("받아쓰기") }
        assertEquals(Mode.Dictation, glasses.session.control.mode)
        // Both directions must work: the glasses status names the phone, and the phone's captions
        // change after pairing.
        Harness.waitFor(what = "phone on the glasses' status") { glasses.status.text.contains("폰 연결됨 · ") }
        val shown = p.captions.text.toString()
        Harness.waitFor(what = "new phone captions") { p.captions.text.toString() != shown }
        assertTrue(p.status.text.toString(), p.status.text.contains(p.glassesState))
        // This stored pairing is what lets the relaunched phone below resume without a code.
        assertTrue(p.pp.linkStore.pairing != null)

        // controllers.last() is the phone, launched after the glasses. It is destroyed and removed
        // so tearDown does not touch it again.
        controllers.remove(controllers.last().also { it.pause().stop().destroy() })
        // After a centre key press on the glasses, the relaunched phone, still on Mode.Dictation
        // in its prefs, must resume the link with no code and show "받아쓰기" again.
        glasses.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER))
        p = phone()
        Harness.waitFor(what = "resumed link") { p.glassesState.contains("받아쓰기") }
    }

    /**
     * A provider for CalendarContract.AUTHORITY whose query ignores the uri, projection, selection
     * and sort order. It returns every row of events as EVENT_ID, TITLE and ALL_DAY. The companion
     * list is shared by all instances and tests, so each test sets it before the activity queries.
     */
    class Calendar : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE,
                CalendarContract.Instances.ALL_DAY)).apply { events.forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        companion object { var events = listOf<Array<Any>>() }
    }

    @Test fun settingsApplyAtOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        Robolectric.setupContentProvider(Calendar::class.java, CalendarContract.AUTHORITY)
        // Events are empty at launch, so there is nothing to offer at first.
        Calendar.events = emptyList()
        val p = phone()
        p.window.decorView.click("설정")
        p.panel.click("화면 켜 두기")
        // After one click on the keep-screen-on switch the window flag must be clear. The click on
        // "화면 방향: 자동" must leave a portrait request.
        assertEquals(0, p.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        p.panel.click("화면 방향: 자동")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.requestedOrientation)
        p.panel.click("일정을 상황으로 제안")
        p.panel.click("닫기")
        // An ongoing event appears only after "일정을 상황으로 제안" was clicked, and the resume offers
        // nothing, so that click took effect at once.
        Calendar.events = listOf(arrayOf("10", "주간 회의", 0))
        controllers.single().pause().resume()
        assertNull(p.queue.current)
    }

    @Test fun ongoingEventIsOfferedOnceAndAllDayIsSkipped() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        Robolectric.setupContentProvider(Calendar::class.java, CalendarContract.AUTHORITY)
        // Event "7" has ALL_DAY 1 and is skipped. "8" is offered as the "calendar" queue item, and
        // "쓰기" makes its title the session context.
        Calendar.events = listOf(arrayOf("7", "연휴", 1), arrayOf("8", "주간 회의", 0))
        val p = phone()
        assertEquals("calendar", p.queue.current)
        p.panel.click("쓰기")
        assertEquals("주간 회의", p.session.control.ctx)
        // Resuming with the same event must not offer it again, and a list holding only an all-day
        // event offers nothing.
        controllers.single().pause().resume()
        assertNull(p.queue.current)
        Calendar.events = listOf(arrayOf("9", "휴가", 1))
        controllers.single().pause().resume()
        assertNull(p.queue.current)
    }
}
