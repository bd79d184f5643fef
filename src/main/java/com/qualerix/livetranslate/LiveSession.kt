package com.qualerix.livetranslate

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

/**
 * 라이브 세션 실행기 — [SessionControl] 이 내는 효과를 메인 스레드에서 실행한다 (키 발급, 엔진 연결,
 * 백오프 타이머, 마이크, 소켓 정리). 안경과 폰이 같은 실행기를 쓴다.
 */
class LiveSession(
    private val context: Context,
    mode: Mode, target: String, ctx: String,
    private val source: () -> Source,
    private val listener: Listener,
) {
    /** 엔진과 키: 저장된 키가 있으면 그 키, 없으면 릴레이. [openaiKey] 가 있으면 번역을 다듬는다. */
    data class Source(
        val kind: EngineKind, val key: String,
        val relayUrl: String, val relayToken: String, val openaiKey: String,
    )

    interface Listener {
        /** 상태나 자막이 바뀌었다 (메인 스레드). */
        fun onChange()
        fun onSendPhone(state: GlassesState) {}
        /** 세션 하나가 끝났다 — 그 문장들은 [pipeline] 에 남아 있다. */
        fun onEnded(pipeline: CaptionPipeline) {}
    }

    val control = SessionControl(mode, target, ctx)
    val http = SonioxDirectSession.newHttp()
    val layout = CaptionLayout()
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private var key: KeyResult.Ok? = null
    /** The engine and keys the current key was fetched with. */
    private var fetched: Source? = null
    private var engine: RealtimeEngine? = null
    private var mic: AudioCapture? = null
    private var stopped = false

    /** 지금 세션의 문장들 (연결 전엔 null). */
    var pipeline: CaptionPipeline? = null; private set
    /** 마지막 실패·끊김 이유. */
    var reason: String = ""; private set

    fun start() = run(if (control.mic) listOf(Effect.MicOn) else emptyList())

    fun set(m: Mode, t: String, c: String) = run(control.userSet(m, t, c) + control.syncPhone())

    fun phone(connected: Boolean) =
        run((if (connected) control.phoneConnect() else control.phoneDrop()) + control.syncPhone())

    fun stop() {
        stopped = true
        stopMic()
        closeEngine()
        io.shutdownNow()
        main.removeCallbacksAndMessages(null)
    }

    /** 상태 줄: 모드 · 연결 상태 · (살아 있지 않으면) 마지막 이유. */
    fun status(): String = listOf(modeLabel(control.mode), control.conn.name, reason.takeIf { control.conn != Conn.Live }.orEmpty())
        .filter { it.isNotEmpty() }.joinToString(" · ")

    /** 화면에 보일 자막 줄. */
    fun rows(budget: Int, maxLines: Int): List<CaptionLine> =
        layout.build(pipeline?.snapshot() ?: CaptionInput(emptyList(), "", "", 0), control.mode, budget, maxLines)

    private fun run(effects: List<Effect>) {
        // A key or socket callback that lands after stop() starts nothing.
        if (stopped) return
        for (e in effects) when (e) {
            is Effect.FetchKey -> fetch(e.gen)
            is Effect.Connect -> connect(e.gen, e.cfg)
            is Effect.ScheduleBackoff -> main.postDelayed({ run(control.backoffExpire(e.gen)) }, e.delayMs)
            Effect.CloseSocket -> closeEngine()
            Effect.MicOn -> startMic()
            Effect.MicOff -> stopMic()
            is Effect.SendPhone -> listener.onSendPhone(e.state)
        }
        if (control.canStartFetch()) run(control.startFetch())
        listener.onChange()
    }

    private fun fetch(g: Int) {
        val s = source()
        io.execute {
            val r = EngineCredentials.fetch(http, s.kind, s.key, s.relayUrl, s.relayToken)
            main.post {
                when (r) {
                    is KeyResult.Ok -> { key = r; fetched = s; run(control.keyOk(g)) }
                    is KeyResult.Fail -> { reason = r.reason; run(control.keyFail(g)) }
                    is KeyResult.Fatal -> { reason = r.reason; run(control.keyFatal(g)) }
                }
            }
        }
    }

    private fun connect(g: Int, cfg: Cfg) {
        closeEngine()
        val k = key ?: return
        val s = fetched ?: return
        val p = CaptionPipeline(cfg.tr, cfg.target, EngineOptions.diarize) { main.post { listener.onChange() } }
        if (cfg.tr && s.openaiKey.isNotEmpty()) p.refiner = OpenAiRefiner(http, s.openaiKey)
        p.situation = Situation.decode(cfg.ctx).text
        pipeline = p
        layout.reset()
        engine = Engines.create(s.kind, http, cfg, p::onTokens,
            onOpen = { main.post { reason = ""; run(control.open(g)) } },
            onFatal = { r -> main.post { reason = r; run(control.keyFatal(g)) } },
            onDrop = { r -> main.post { reason = r; run(control.drop(g)) } },
        ).also { it.connect(k.key, k.model) }
    }

    private fun closeEngine() {
        val e = engine ?: return
        e.abort()
        engine = null
        pipeline?.let { it.segmenter.flush(); it.close(); listener.onEnded(it) }
    }

    private fun startMic() {
        if (mic != null) return
        mic = AudioCapture(File(context.filesDir, "replay.pcm")) { engine?.sendPcm(it) }.also { it.start() }
    }

    private fun stopMic() { mic?.stop(); mic = null }
}
