/*
 * Runs the glasses HUD: a LiveSession drives the captions and a LinkServer takes pairing, settings
 * and keys from the phone. onCreate builds a bottom-anchored column of pairing code, captions and
 * status, restores font size and drag offset from Prefs, then starts the link server before the
 * session. Session changes come back through onChange, which sizes the caption rows to the view.
 * Phone messages move to the UI thread and go through set, which updates the session and then
 * saves mode, target and context. Keys, touch and the menu key change mode, font size, position
 * and the pairing code.
 */
package com.qualerix.livetranslate.glasses

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.qualerix.livetranslate.CaptionLine
import com.qualerix.livetranslate.DisplaySettings
import com.qualerix.livetranslate.EngineKind
import com.qualerix.livetranslate.GlassesState
import com.qualerix.livetranslate.LiveSession
import com.qualerix.livetranslate.Mode
import com.qualerix.livetranslate.Prefs
import com.qualerix.livetranslate.Tone
import com.qualerix.livetranslate.link.LinkConst
import com.qualerix.livetranslate.link.LinkServer
import org.json.JSONObject

/**
 * 안경 HUD — 검은 화면에 자막 줄, 상태 줄, 짝짓기 코드. 엔진은 Soniox, 키는 [Prefs].
 * 가운데 키: 끄기 ↔ 마지막 모드, 위/아래: 글자 크기, 끌기: 위치, 메뉴: 새 코드 ("폰 연결").
 */
class GlassesActivity : Activity(), LiveSession.Listener, LinkServer.Listener {
    lateinit var prefs: Prefs
    lateinit var session: LiveSession
    lateinit var server: LinkServer
    lateinit var captions: TextView
    lateinit var status: TextView
    lateinit var code: TextView
    private lateinit var box: LinearLayout
    private var downX = 0f
    private var downY = 0f
    /**
     * Null leaves the code line empty. onCode sets it.
     */
    private var pairCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        prefs = Prefs(this)
        // Keeps the last non-Off mode so the center key can switch back to it after Off.
        if (prefs.mode != Mode.Off) prefs.lastActiveMode = prefs.mode
        captions = TextView(this).apply { setTextColor(Color.WHITE) }
        status = TextView(this).apply { setTextColor(Color.GRAY); textSize = 11f }
        code = TextView(this).apply { setTextColor(Color.YELLOW); textSize = 18f }
        box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(code); addView(captions); addView(status)
            translationX = prefs.offsetX.toFloat(); translationY = prefs.offsetY.toFloat()
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // Full width, wrapped height, pinned to the bottom. The drag offsets then move the box
            // from there.
            addView(box, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        })
        applyFont()
        // The source lambda is read again on every key fetch, so keys saved from a phone message
        // are used by the next fetch.
        session = LiveSession(this, prefs.mode, prefs.target, prefs.ctx, {
            LiveSession.Source(EngineKind.Soniox, prefs.sonioxKey, prefs.relayUrl, prefs.relayToken, prefs.openaiKey)
        }, this)
        server = LinkServer(this, prefs.linkStore, this)
        server.start()
        session.start()
    }

    override fun onDestroy() {
        server.stop()
        session.stop()
        super.onDestroy()
    }

    // ── session ──

    override fun onChange() {
        val px = captions.textSize
        // Before layout the view width is 0, so the screen width is used instead.
        val w = (captions.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels)
        // Assumes each character takes about 0.55 of the text size. A 1000 px row at 40 px gives
        // 1000 / 22 = 45 characters, and the result is never fewer than 8.
        val budget = (w / (px * 0.55f)).toInt().coerceAtLeast(8)
        // Rows fill up to 60% of the screen height. A 1000 px screen with 50 px lines gives 600 /
        // 50 = 12, clamped to 6.
        val lines = ((resources.displayMetrics.heightPixels * 0.6f) / captions.lineHeight.coerceAtLeast(1)).toInt().coerceIn(1, 6)
        captions.text = SpannableStringBuilder().apply {
            session.rows(budget, lines).forEachIndexed { i, row -> if (i > 0) append('\n'); line(row) }
        }
        status.text = listOfNotNull(session.status(), server.connectedVia?.let { "폰 연결됨 · $it" }).joinToString(" · ")
    }

    /** 짝짓기 코드 곁에, 폰이 찾아올 Wi-Fi 주소와 블루투스 대기를 보인다. */
    private fun showCode() {
        // The port is shown only when it is known and differs from LinkConst.TCP_PORT.
        val port = server.tcpPort.takeIf { it != 0 && it != LinkConst.TCP_PORT }?.let { ":$it" }.orEmpty()
        code.text = pairCode?.let { c ->
            (listOf("폰 연결 $c") + server.addresses().map { it + port } + listOfNotNull("블루투스 대기".takeIf { server.bluetoothListening }))
                .joinToString(" · ")
        }.orEmpty()
    }

    private fun SpannableStringBuilder.line(row: CaptionLine) {
        // A row with no text shows its speaker label instead.
        val text = row.text.ifEmpty { row.speaker }
        val start = length
        append(text)
        val color = when (row.tone) {
            Tone.Open -> Color.WHITE
            Tone.Recent -> Color.rgb(0xE0, 0xE0, 0xE0)
            Tone.Old, Tone.Blank -> Color.GRAY
            Tone.Source -> Color.rgb(0x80, 0xC0, 0xFF)
        }
        setSpan(ForegroundColorSpan(color), start, length, 0)
    }

    override fun onSendPhone(state: GlassesState) {
        server.send(JSONObject().put("type", "state").put("mode", state.mode.name)
            .put("target", state.target).put("ctx", state.ctx))
    }

    private fun set(m: Mode, t: String, c: String) {
        session.set(m, t, c)
        // Prefs are written after the session takes the change, and lastActiveMode only ever holds
        // a non-Off mode.
        prefs.mode = m; prefs.target = t; prefs.ctx = c
        if (m != Mode.Off) prefs.lastActiveMode = m
    }

    // ── link ──

    override fun onCode(code: String?) = runOnUiThread { pairCode = code; showCode() }

    /** 서버가 포트·블루투스 대기·연결을 알릴 때마다 코드 줄을 새로 쓴다. */
    override fun onLog(text: String) = runOnUiThread { showCode() }

    /**
     * The via route is not used here. The status line reads server.connectedVia instead.
     */
    override fun onPeer(connected: Boolean, via: String) = runOnUiThread { session.phone(connected) }

    override fun onMessage(msg: JSONObject) = runOnUiThread {
        // For set, an unknown mode name keeps the current mode, and a missing target or ctx keeps
        // the current value.
        when (msg.optString("type")) {
            "set" -> set(runCatching { Mode.valueOf(msg.optString("mode")) }.getOrDefault(session.control.mode),
                msg.optString("target", session.control.target), msg.optString("ctx", session.control.ctx))
            "keys" -> {
                // Absent fields are stored as empty strings, replacing the saved values.
                prefs.sonioxKey = msg.optString("soniox"); prefs.openaiKey = msg.optString("openai")
                prefs.geminiKey = msg.optString("gemini")
                prefs.relayUrl = msg.optString("relayUrl"); prefs.relayToken = msg.optString("relayToken")
            }
        }
    }

    // ── input ──

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val c = session.control
        when (keyCode) {
            // Toggles between Off and the remembered mode, keeping target and context.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                set(if (c.mode == Mode.Off) prefs.lastActiveMode else Mode.Off, c.target, c.ctx)
            KeyEvent.KEYCODE_DPAD_UP -> step(1f)
            KeyEvent.KEYCODE_DPAD_DOWN -> step(-1f)
            KeyEvent.KEYCODE_MENU -> server.newCode()
            else -> return super.onKeyDown(keyCode, event)
        }
        // Handled keys are consumed, and any other key goes to the default handling.
        return true
    }

    private fun step(d: Float) {
        prefs.fontSp = (prefs.fontSp + d).coerceIn(DisplaySettings.MIN_FONT, DisplaySettings.MAX_FONT)
        applyFont()
        // Rows are rebuilt at once because both the character budget and the row count depend on
        // the new text size.
        onChange()
    }

    private fun applyFont() = captions.setTextSize(TypedValue.COMPLEX_UNIT_SP,
        prefs.fontSp.coerceIn(DisplaySettings.MIN_FONT, DisplaySettings.MAX_FONT))

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Stores the finger's distance from the box's current offset so the box does not jump
            // on the first move.
            MotionEvent.ACTION_DOWN -> { downX = event.rawX - box.translationX; downY = event.rawY - box.translationY }
            MotionEvent.ACTION_MOVE -> { box.translationX = event.rawX - downX; box.translationY = event.rawY - downY }
            // Only the final position is saved, as whole pixels.
            MotionEvent.ACTION_UP -> { prefs.offsetX = box.translationX.toInt(); prefs.offsetY = box.translationY.toInt() }
        }
        // Every touch is consumed.
        return true
    }
}
