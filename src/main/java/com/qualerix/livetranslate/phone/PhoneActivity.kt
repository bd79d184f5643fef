/*
 * A single-screen phone UI built entirely in code: a control panel, a caption area that
 * LiveSession refreshes through onChange, and a status line. onChange sizes and renders the
 * caption rows and copies the pipeline's records into TranscriptStore. When a pipeline ends,
 * onEnded stores it and titles it on the io executor. Overlay panels (keys, transcripts, file,
 * glasses, settings, calendar) go through OverlayQueue, which calls show() when a slot is granted;
 * close() hands the slot back. LinkClient callbacks update the status line, and every settings or
 * key change is pushed to the glasses as JSON. File transcription runs on its own thread and
 * reports back through say().
 */
package com.qualerix.livetranslate.phone

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.OpenableColumns
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.qualerix.livetranslate.CaptionPipeline
import com.qualerix.livetranslate.EngineKind
import com.qualerix.livetranslate.EngineOptions
import com.qualerix.livetranslate.LiveSession
import com.qualerix.livetranslate.Mode
import com.qualerix.livetranslate.Prefs
import com.qualerix.livetranslate.TARGETS
import com.qualerix.livetranslate.link.LinkClient
import com.qualerix.livetranslate.modeLabel
import java.io.File
import java.io.InterruptedIOException
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject

/** 모드 표기. */
fun Mode.phoneLabel() = when (this) {
    Mode.Dictation -> ""
    Mode.Translate -> ""
    Mode.Both -> ""
    Mode.Off -> ""
}

/**
 * 폰 화면 — 코드로 만든 평범한 뷰 한 장. 위: 조작 패널(접기 가능), 가운데: 자막, 아래: 상태 줄.
 * 키·기록·파일·안경·설정·일정 창은 [OverlayQueue] 로 한 번에 하나만 연다.
 */
class PhoneActivity : Activity(), LiveSession.Listener, LinkClient.Listener {
    lateinit var prefs: Prefs
    lateinit var pp: PhonePrefs
    lateinit var session: LiveSession
    lateinit var store: TranscriptStore
    lateinit var link: LinkClient
    lateinit var queue: OverlayQueue
    lateinit var captions: TextView
    lateinit var status: TextView
    lateinit var panel: LinearLayout
    lateinit var panelMessage: TextView
    private lateinit var controls: LinearLayout
    private lateinit var sheet: ScrollView
    /**
     * Key checks and title generation run one after another on this single background thread;
     * onDestroy shuts it down.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Pairs the pipeline currently being recorded with its transcript. record() compares pipelines
     * by identity, so a new pipeline instance starts a new transcript.
     */
    private var live: Pair<CaptionPipeline, TranscriptStore.Transcript>? = null
    /**
     * Last pipeline already finalised by onEnded. onChange skips it, so late change callbacks
     * don't open a fresh transcript for a finished pipeline.
     */
    private var ended: CaptionPipeline? = null
    private var fileApi: FileTranscribe.Api? = null
    /**
     * Volatile because the cancel button sets it on the UI thread and the file-transcribe thread
     * reads it in its catch block.
     */
    @Volatile private var fileCancelled = false
    /**
     * Event id and title found by offerCalendar, read later by calendarPanel when the queue opens
     * the calendar slot.
     */
    private var offered: Pair<String, String>? = null
    /** 링크가 마지막으로 알린 줄 — 세션 줄 아래에 남는다. */
    private var linkLine = ""
    /** 안경이 마지막으로 알려 준 상태. */
    var glassesState = ""; private set

    /**
     * Setup order matters: pp must exist before applyScreen, the views and queue before the
     * session can call back, and session.control before buildControls reads it. The link starts
     * only when a pairing is stored, and the keys panel opens until onboarding is marked done.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        pp = PhonePrefs(this)
        store = TranscriptStore(File(filesDir, "transcripts"))
        applyScreen()
        captions = TextView(this).apply { gravity = Gravity.BOTTOM }
        status = TextView(this).apply { textSize = 12f }
        controls = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        panelMessage = TextView(this)
        // The sheet is stacked over the whole main column inside the FrameLayout and stays hidden
        // until show() makes it visible.
        sheet = ScrollView(this).apply { addView(panel); visibility = View.GONE }
        setContentView(FrameLayout(this).apply {
            addView(LinearLayout(this@PhoneActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(controls)
                // A zero height with weight 1 lets the captions take all the height left between
                // the controls and the status line.
                addView(captions, LinearLayout.LayoutParams(-1, 0, 1f))
                addView(status)
            })
            addView(sheet)
        })
        queue = OverlayQueue(::show)
        // When no target is saved yet, the first entry of TARGETS is used.
        session = LiveSession(this, pp.mode, pp.target.ifEmpty { TARGETS[0].code }, pp.ctx, ::source, this)
        session.layout.hideEcho = pp.hideSameLanguage
        link = LinkClient(this, pp.linkStore, this)
        buildControls()
        askPermissions(calendar = true)
        session.start()
        if (pp.linkStore.pairing != null) link.start()
        if (!pp.onboarded) queue.open("keys")
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground checks the calendar again for an event happening now.
        offerCalendar()
    }

    /**
     * Closes the link, stops the session, cancels any file upload, then interrupts the io thread
     * before the activity is torn down.
     */
    override fun onDestroy() {
        link.close()
        session.stop()
        fileApi?.cancel()
        io.shutdownNow()
        super.onDestroy()
    }

    /** 저장된 화면 방향과 화면 켜 두기를 창에 건다. */
    private fun applyScreen() {
        requestedOrientation = when (pp.orientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        if (pp.keepScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun source(): LiveSession.Source {
        val kind = pp.engine
        // In direct mode the selected engine's own key is passed; otherwise the key is empty and
        // the relay URL and token come along. The OpenAI key is passed in both cases.
        return LiveSession.Source(kind, if (pp.direct) keyOf(kind) else "", prefs.relayUrl, prefs.relayToken, prefs.openaiKey)
    }

    private fun keyOf(kind: EngineKind) = when (kind) {
        EngineKind.Soniox -> prefs.sonioxKey
        EngineKind.OpenAI -> prefs.openaiKey
        EngineKind.Gemini -> prefs.geminiKey
    }

    // ── views ──

    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label; isAllCaps = false; setOnClickListener { onClick() }
    }

    /**
     * Each row scrolls horizontally, so long button rows stay reachable on narrow screens.
     */
    private fun row(vararg views: View) = HorizontalScrollView(this).apply {
        addView(LinearLayout(this@PhoneActivity).apply { views.forEach { addView(it) } })
    }

    private fun edit(hint: String, value: String) = EditText(this).apply {
        this.hint = hint; setText(value); setSingleLine(); minEms = 8
    }

    private fun buildControls() {
        // The controls are rebuilt from scratch on every change, so the buttons always reflect the
        // current session.control and prefs.
        controls.removeAllViews()
        controls.setPadding(dp(12f), dp(8f), dp(12f), dp(4f))
        controls.addView(row(
            button("키") { queue.open("keys") }, button("기록") { queue.open("transcripts") },
            button("파일") { pickFile() }, button("안경") { queue.open("glasses") }, button("설정") { queue.open("settings") },
            button(if (pp.panelCollapsed) "펼치기" else "접기") { pp.panelCollapsed = !pp.panelCollapsed; buildControls() },
        ))
        // When collapsed, only the first row (the overlay buttons and the expand toggle) is shown.
        if (pp.panelCollapsed) return
        val c = session.control
        // The current mode's button is disabled, except Off. Pressing Off while already Off
        // restores pp.lastActiveMode, so Off acts as a toggle.
        controls.addView(row(*Mode.entries.map { m ->
            button(modeLabel(m)) { change(if (m == Mode.Off && c.mode == Mode.Off) pp.lastActiveMode else m, c.target, c.ctx) }
                .apply { isEnabled = m != c.mode || m == Mode.Off }
        }.toTypedArray()))
        // If the current target code is not in TARGETS, the first target is used. Its button
        // cycles forward: with 3 targets at index 2, (2+1)%3 gives index 0.
        val target = TARGETS.firstOrNull { it.code == c.target } ?: TARGETS[0]
        val ctx = edit("상황·단어", c.ctx)
        controls.addView(row(
            button(target.label) { change(c.mode, TARGETS[(TARGETS.indexOf(target) + 1) % TARGETS.size].code, c.ctx) },
            ctx, button("적용") { change(c.mode, c.target, ctx.text.toString().trim()) },
        ))
        // Recent contexts become buttons. The label is cut to 12 characters, but the full string
        // is applied.
        if (pp.recentCtx.isNotEmpty()) controls.addView(row(*pp.recentCtx.map { r ->
            button(r.take(12)) { change(c.mode, c.target, r) }
        }.toTypedArray()))
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Each font button stores its index for the current orientation only; onChange then
        // resizes the captions.
        controls.addView(row(*PhonePrefs.FONT_STEPS.mapIndexed { i, sp ->
            button(sp.toInt().toString()) {
                if (landscape) pp.fontStepLandscape = i else pp.fontStepPortrait = i
                onChange()
            }
        }.toTypedArray(), CheckBox(this).apply {
            text = "화자 분리"; isChecked = EngineOptions.diarize
            setOnCheckedChangeListener { _, on -> EngineOptions.diarize = on }
        }))
    }

    /** 설정 변경 — 세션에 넘기고 저장하고, 안경에도 알린다. */
    fun change(m: Mode, t: String, c: String) {
        // The session is updated first, then the choice is persisted. Context history moves the
        // chosen entry to the front: with [a,b,c], choosing b gives [b,a,c]. Permissions are asked
        // again because a mode other than Off needs the microphone, then the glasses are told and
        // the controls redrawn.
        session.set(m, t, c)
        pp.mode = m; pp.target = t; pp.ctx = c
        if (m != Mode.Off) pp.lastActiveMode = m
        if (c.isNotEmpty()) pp.recentCtx = listOf(c) + (pp.recentCtx - c)
        askPermissions()
        sendSet()
        buildControls()
    }

    /** 모드가 마이크를 쓰면 마이크 권한을, [calendar] 면 (calendarOn 일 때) 일정 권한도 묻는다. */
    private fun askPermissions(calendar: Boolean = false) {
        // Collects the microphone permission when the mode is not Off, and the calendar permission
        // only when asked and enabled. It then keeps only the permissions not yet granted, so no
        // dialog appears when nothing is missing.
        val want = listOfNotNull(
            Manifest.permission.RECORD_AUDIO.takeIf { session.control.mode != Mode.Off },
            Manifest.permission.READ_CALENDAR.takeIf { calendar && pp.calendarOn },
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (want.isNotEmpty()) requestPermissions(want.toTypedArray(), REQ_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQ_PERMISSIONS) return
        permissions.forEachIndexed { i, name ->
            val granted = grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
            // A missing result entry counts as not granted, so a cancelled request also raises the
            // denial count.
            if (name == Manifest.permission.RECORD_AUDIO && !granted) pp.micDenials += 1
            // Once calendar access is granted, an event can be offered right away instead of
            // waiting for the next onResume.
            if (name == Manifest.permission.READ_CALENDAR && granted) offerCalendar()
        }
    }

    // ── live ──

    override fun onChange() {
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // coerceIn keeps a stored index that is out of range from indexing past FONT_STEPS.
        val sp = PhonePrefs.FONT_STEPS[(if (landscape) pp.fontStepLandscape else pp.fontStepPortrait)
            .coerceIn(0, PhonePrefs.FONT_STEPS.lastIndex)]
        captions.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        // Before layout the view reports zero size, so the screen width and half the screen height
        // stand in.
        val w = captions.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val h = captions.height.takeIf { it > 0 } ?: (resources.displayMetrics.heightPixels / 2)
        // Columns are estimated as width / (textSize × 0.55), at least 8: for example 1080 px /
        // (51 × 0.55) ≈ 38. Rows are height / lineHeight clamped to 1–12, so 1200 / 60 = 20
        // becomes 12. The lineHeight floor of 1 avoids dividing by zero.
        val rows = session.rows((w / (captions.textSize * 0.55f)).toInt().coerceAtLeast(8),
            (h / captions.lineHeight.coerceAtLeast(1)).coerceIn(1, 12))
        // A row with empty text shows its speaker value instead.
        captions.text = rows.joinToString("\n") { it.text.ifEmpty { it.speaker } }
        showStatus()
        session.pipeline?.takeIf { it !== ended }?.let { record(it) }
    }

    /** 세션 문장을 기록에 넣고 바뀌었으면 저장한다. */
    private fun record(p: CaptionPipeline): TranscriptStore.Transcript {
        // Reuses the transcript only for the same pipeline instance; otherwise it creates one
        // stamped with the current engine, target and context and remembers the pair.
        val tr = live?.takeIf { it.first === p }?.second
            ?: store.create(System.currentTimeMillis(), pp.engine.label, p.target, session.control.ctx).also { live = p to it }
        var changed = false
        // The upsert is written before the || so it runs for every record; only the save is
        // conditional.
        for (r in p.records()) changed = store.upsert(tr, TranscriptStore.Sentence(r.id.toString(), r.at, r.src, r.tgt, r.speaker)) || changed
        if (changed) store.save(tr)
        return tr
    }

    override fun onEnded(pipeline: CaptionPipeline) {
        // The final state is recorded before live is cleared and the pipeline marked ended. A
        // title is only generated when at least one sentence was stored.
        val tr = record(pipeline)
        live = null
        ended = pipeline
        if (tr.sentences.isNotEmpty()) title(tr)
    }

    private fun title(tr: TranscriptStore.Transcript) {
        val label = TARGETS.firstOrNull { it.code == tr.target }?.label ?: tr.target
        // Keys and the LLM setting are read on the UI thread before the background task starts.
        val (openai, gemini, llm) = Triple(prefs.openaiKey, prefs.geminiKey, pp.titleLlm)
        io.execute {
            val t = TranscriptTitle.make(session.http, tr, label, openai, gemini, llm)
            // The title is applied and saved back on the UI thread.
            runOnUiThread { tr.title = t.title; tr.titleSource = t.source; store.save(tr) }
        }
    }

    // ── panels ──

    private fun show(name: String) {
        panel.removeAllViews()
        panel.setPadding(dp(16f), dp(16f), dp(16f), dp(16f))
        // A fresh message view is made for each panel. say() and the key-check callback write to
        // whichever message view is current when they run.
        panelMessage = TextView(this)
        when (name) {
            "keys" -> keysPanel()
            "transcripts" -> listPanel()
            "file" -> panel.addView(button("취소") { fileCancelled = true; fileApi?.cancel() })
            "glasses" -> glassesPanel()
            "calendar" -> calendarPanel()
            "settings" -> settingsPanel()
        }
        panel.addView(panelMessage)
        // Every panel gets a close button that reports its slot name back through close().
        panel.addView(button("닫기") { close(name) })
        sheet.visibility = View.VISIBLE
    }

    fun close(name: String) {
        // Closing the keys panel once counts as onboarding, so onCreate won't open it again.
        if (name == "keys") pp.onboarded = true
        sheet.visibility = View.GONE
        // queue.closed() may reopen a waiting calendar request at once through show().
        queue.closed()
    }

    private fun keysPanel() {
        val kind = pp.engine
        // Choosing an engine redraws the keys panel directly through show(), so the queue slot
        // stays "keys".
        panel.addView(row(*EngineKind.entries.map { k ->
            button(k.label) { pp.engine = k; show("keys") }.apply { isEnabled = k != kind }
        }.toTypedArray()))
        val key = edit("${kind.label} 키", keyOf(kind))
        panel.addView(key)
        panel.addView(button("확인") {
            val raw = key.text.toString()
            // The cleaned key is saved before checking, and the raw text goes to KeyCheck.check,
            // which cleans it itself. The result is merged into keyChecked as "ok" or "fail" under
            // the engine name.
            storeKey(kind, KeyCheck.clean(raw))
            panelMessage.text = "확인 중…"
            io.execute {
                val r = KeyCheck.check(session.http, kind, raw)
                runOnUiThread {
                    panelMessage.text = r.message
                    pp.keyChecked = pp.keyChecked + (kind.name to if (r.ok) "ok" else "fail")
                }
            }
        })
        val relay = edit("릴레이 주소", prefs.relayUrl)
        val token = edit("릴레이 토큰", prefs.relayToken)
        panel.addView(CheckBox(this).apply {
            text = "키로 직접 연결"; isChecked = pp.direct
            setOnCheckedChangeListener { _, on -> pp.direct = on }
        })
        panel.addView(relay)
        panel.addView(token)
        panel.addView(button("저장") {
            storeKey(kind, KeyCheck.clean(key.text.toString()))
            // Saving trims the relay fields and pushes all keys to the glasses.
            prefs.relayUrl = relay.text.toString().trim(); prefs.relayToken = token.text.toString().trim()
            sendKeys()
        })
    }

    private fun storeKey(kind: EngineKind, key: String) = when (kind) {
        EngineKind.Soniox -> prefs.sonioxKey = key
        EngineKind.OpenAI -> prefs.openaiKey = key
        EngineKind.Gemini -> prefs.geminiKey = key
    }

    private fun settingsPanel() {
        // Local helper that adds a checkbox bound to one boolean preference setter.
        fun check(label: String, on: Boolean, set: (Boolean) -> Unit) = panel.addView(CheckBox(this).apply {
            text = label; isChecked = on; setOnCheckedChangeListener { _, v -> set(v) }
        })
        check("화면 켜 두기", pp.keepScreenOn) { pp.keepScreenOn = it; applyScreen() }
        check("같은 언어 줄 숨기기", pp.hideSameLanguage) { pp.hideSameLanguage = it; session.layout.hideEcho = it; onChange() }
        // Turning the calendar on requests access and, if it is already granted, offers an event
        // right away.
        check("일정을 상황으로 제안", pp.calendarOn) { pp.calendarOn = it; if (it) { askPermissions(calendar = true); offerCalendar() } }
        check("종일 일정 건너뛰기", pp.skipAllDay) { pp.skipAllDay = it }
        check("LLM 으로 기록 제목", pp.titleLlm) { pp.titleLlm = it }
        val keys = ORIENTATIONS.keys.toList()
        panel.addView(button("화면 방향: ${ORIENTATIONS[pp.orientation] ?: pp.orientation}") {
            // Cycles auto → portrait → landscape → auto in map order. An unknown stored value
            // gives indexOf −1, which becomes index 0, "auto".
            pp.orientation = keys[(keys.indexOf(pp.orientation) + 1) % keys.size]
            applyScreen()
            show("settings")
        })
    }

    private fun listPanel() {
        // A day header is added whenever an item's day label differs from the previous item's.
        var day = ""
        for (tr in store.list()) {
            val label = TranscriptStore.dayLabel(tr.started)
            if (label != day) { day = label; panel.addView(TextView(this).apply { text = label; textSize = 12f }) }
            // Transcripts without a saved title show a generated fallback title in the list.
            val title = tr.title.ifEmpty { TranscriptTitle.fallback(tr).title }
            panel.addView(button("$title · ${TranscriptStore.duration(tr.ended - tr.started)}") { openTranscript(tr.id) })
        }
    }

    /** 기록 하나: 본문, 제목·화자 이름 고치기, 텍스트·PDF 공유, 삭제. */
    private fun openTranscript(id: String) {
        // If the transcript can't be loaded, the current panel is left as it is.
        val tr = store.load(id) ?: return
        panel.removeAllViews()
        val title = edit("제목", tr.title)
        panel.addView(title)
        // One editable field per speaker id, pre-filled with the saved name or empty.
        val names = tr.speakerIds.associateWith { edit("화자 $it", tr.speakers[it].orEmpty()) }
        names.values.forEach { panel.addView(it) }
        panel.addView(row(button("저장") {
            val t = title.text.toString().trim()
            // titleSource becomes "user" only when the title text actually changed.
            if (t != tr.title) { tr.title = t; tr.titleSource = "user" }
            names.forEach { (k, v) -> tr.speakers[k] = v.text.toString().trim() }
            store.save(tr)
            // Reopens the transcript so the body reflects the new title and speaker names.
            openTranscript(id)
        }, button("텍스트 공유") {
            startActivity(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tr.toText()))
        }, button("PDF 공유") { sharePdf(tr) }, button("삭제") { store.delete(tr); show("transcripts") }))
        panel.addView(TextView(this).apply { text = tr.toText() })
        // Closes under the "transcripts" name, since this view occupies that slot.
        panel.addView(button("닫기") { close("transcripts") })
    }

    private fun sharePdf(tr: TranscriptStore.Transcript) {
        // The PDF is written under cacheDir/exports and shared through the FileProvider authority
        // "<package>.export". A read-permission grant is attached so the receiving app can open
        // it.
        val f = File(cacheDir, "exports/${tr.id}.pdf").apply { parentFile!!.mkdirs() }
        TranscriptPdf.write(this, tr, f)
        val uri = FileProvider.getUriForFile(this, "$packageName.export", f)
        startActivity(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    // ── file transcription ──

    private fun pickFile() {
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("audio/*"), REQ_FILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode != REQ_FILE || resultCode != RESULT_OK || uri == null) return
        // If another overlay holds the slot, the picked file is dropped.
        if (!queue.open("file")) return
        // Direct mode uses the Soniox key whatever engine is selected, and the transcript is
        // labelled "Soniox".
        val ep = if (pp.direct) FileTranscribe.Endpoint.direct(prefs.sonioxKey)
        else FileTranscribe.Endpoint.relay(prefs.relayUrl, prefs.relayToken)
        // Backoff waits are shown in whole seconds: 5000 ms shows as 5.
        val api = FileTranscribe.Api(session.http, ep, onBackoff = { ms -> say("요청 한도 · ${ms / 1000}초 기다리는 중") })
        fileApi = api
        fileCancelled = false
        // Target and context are captured on the UI thread before the worker starts.
        val target = session.control.target
        val ctx = session.control.ctx
        thread(name = "file-transcribe") {
            // Empty ids mean nothing was created yet, so the finally block deletes only what
            // exists.
            var fileId = ""
            var jobId = ""
            try {
                // Display name and size come from the document provider. Without a row, "audio"
                // and −1 are used.
                val (name, size) = contentResolver.query(uri, null, null, null, null)?.use { c ->
                    if (c.moveToFirst()) c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) to
                        c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)) else null
                } ?: ("audio" to -1L)
                // Progress is shown in KB: 2048 bytes sent shows 2.
                fileId = api.upload(name, size, contentResolver.getType(uri) ?: "audio/*",
                    { contentResolver.openInputStream(uri)!! }) { sent -> say("올리는 중 ${sent / 1024} KB") }
                jobId = api.create(FileTranscribe.config(fileId, target))
                // Polls once a second until the job is completed. An error status throws through
                // error(), which the catch turns into a message.
                while (true) {
                    val st = api.status(jobId)
                    when (st.optString("status")) {
                        "completed" -> break
                        "error" -> error(st.optString("error_message"))
                    }
                    say("전사 중…")
                    api.pause(1000)
                }
                val sentences = FileTranscribe.toSentences(FileTranscribe.parseTokens(api.transcript(jobId)))
                val tr = store.create(System.currentTimeMillis(), "Soniox", target, ctx)
                // Sentence ids are their indices, and times are the transcript's start plus each
                // sentence's offset.
                sentences.forEachIndexed { i, s ->
                    store.upsert(tr, TranscriptStore.Sentence(i.toString(), tr.started + s.startMs, s.src, s.tgt, s.spk))
                }
                store.save(tr)
                runOnUiThread { if (tr.sentences.isNotEmpty()) title(tr) }
                say("완료 · 문장 ${sentences.size}개")
            } catch (e: Exception) {
                // A cancel shows as cancelled whether the flag was set or the cancel surfaced as
                // an interrupted I/O exception.
                say(if (fileCancelled || e is InterruptedIOException) "취소했어요" else e.message ?: e.javaClass.simpleName)
            } finally {
                // The remote transcription and uploaded file are deleted on success, failure and
                // cancel alike.
                if (jobId.isNotEmpty()) api.deleteTranscription(jobId)
                if (fileId.isNotEmpty()) api.deleteFile(fileId)
                fileApi = null
            }
        }
    }

    /**
     * Posts to the UI thread, so background work can update the current panel message.
     */
    private fun say(text: String) = runOnUiThread { panelMessage.text = text }

    // ── glasses ──

    private fun glassesPanel() {
        val code = edit("안경 코드 6자리", "")
        val address = edit("주소 (선택)", "")
        panel.addView(code)
        panel.addView(address)
        // Starts pairing with the typed code; the address is optional and passed untrimmed.
        panel.addView(button("연결") { link.start(code.text.toString().trim(), address.text.toString()) })
        panel.addView(TextView(this).apply { text = glassesState })
    }

    private fun showStatus() {
        // First line is the engine and session status. The link line is added only when non-empty.
        status.text = listOf("${pp.engine.label} · ${session.status()}", linkLine).filter { it.isNotEmpty() }.joinToString("\n")
    }

    private fun linkSays(text: String) { linkLine = text; showStatus() }

    /**
     * On each connection the glasses receive the current keys and the current mode, target and
     * context.
     */
    override fun onConnected(via: String) = runOnUiThread {
        linkSays("안경 연결됨 · $via")
        sendKeys()
        sendSet()
    }

    override fun onMessage(msg: JSONObject) = runOnUiThread {
        if (msg.optString("type") == "state") {
            // A known mode name is shown with its label, otherwise raw. Empty mode, target or
            // context parts are dropped.
            glassesState = "안경: " + listOf(
                runCatching { modeLabel(Mode.valueOf(msg.optString("mode"))) }.getOrDefault(msg.optString("mode")),
                msg.optString("target"), msg.optString("ctx"),
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            linkSays(glassesState)
        }
    }

    override fun onDisconnected() = runOnUiThread { linkSays("안경 연결 끊김") }

    override fun onStatus(text: String) = runOnUiThread { linkSays(text) }

    override fun onFatal(reason: String, text: String) = runOnUiThread {
        linkSays(text)
        panelMessage.text = text
    }

    private fun sendKeys() {
        // Sends every engine key and the relay settings in one message, whichever engine is
        // selected.
        link.send(JSONObject().put("type", "keys").put("soniox", prefs.sonioxKey).put("openai", prefs.openaiKey)
            .put("gemini", prefs.geminiKey).put("relayUrl", prefs.relayUrl).put("relayToken", prefs.relayToken))
    }

    private fun sendSet() {
        val c = session.control
        link.send(JSONObject().put("type", "set").put("mode", c.mode.name).put("target", c.target).put("ctx", c.ctx))
    }

    // ── calendar ──

    private fun offerCalendar() {
        // Does nothing unless the feature is on and read access is granted.
        if (!pp.calendarOn || checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) return
        val now = System.currentTimeMillis()
        // Begin and end are both now, so the query covers instances spanning the current moment.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also { ContentUris.appendId(it, now); ContentUris.appendId(it, now) }.build()
        val cols = arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.ALL_DAY)
        val event = runCatching {
            contentResolver.query(uri, cols, null, null, null)?.use { c ->
                generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getString(1).orEmpty(), c.getInt(2) == 1) else null }
                    .firstOrNull { (id, _, allDay) -> id !in pp.askedEvents && !(allDay && pp.skipAllDay) }
            }
        }.getOrNull() ?: return
        offered = event.first to event.second
        queue.offerCalendar()
    }

    private fun calendarPanel() {
        val (id, title) = offered ?: return
        // The event is marked asked as soon as it is shown, so it is never offered again, even if
        // only closed.
        pp.askedEvents = pp.askedEvents + id
        panel.addView(TextView(this).apply { text = "지금 일정: $title — 상황으로 쓸까요?" })
        // The slot is freed first, then the event title becomes the context while mode and target
        // stay as they are.
        panel.addView(button("쓰기") { close("calendar"); change(session.control.mode, session.control.target, title) })
    }

    companion object {
        const val REQ_PERMISSIONS = 1
        const val REQ_FILE = 2
        /**
         * Insertion order is the order the orientation button cycles through.
         */
        private val ORIENTATIONS = linkedMapOf("auto" to "자동", "portrait" to "세로", "landscape" to "가로")
    }
}
