package com.qualerix.livetranslate

/**
 * Pure state machine: each event returns the effects for the caller to run. Effects carry the gen
 * token, and callbacks with an older token are ignored.
 */
class SessionControl(mode: Mode, target: String, ctx: String) {
    var mode: Mode = mode; private set
    var target: String = target; private set
    var ctx: String = ctx; private set

    var conn: Conn = Conn.Idle; private set
    var cfg: Cfg = Cfg.NONE; private set
    var mic: Boolean = (mode != Mode.Off); private set
    var sockets: Int = 0; private set
    /** The last non-Off mode.
     */
    var lastActiveMode: Mode = if (mode == Mode.Off) Mode.Translate else mode; private set
    var retries: Int = 0; private set
    var gen: Int = 0; private set

    var phoneConnected: Boolean = false; private set
    var phoneView: GlassesState? = null; private set

    /** The desired session config for the current settings.
     */
    fun want(): Cfg = required(mode, target, ctx)

    fun glassesState(): GlassesState = GlassesState(mode, target, ctx)

    private fun closeNow() {
        conn = Conn.Idle
        cfg = Cfg.NONE
        sockets = 0
        // Bumping gen makes every token already issued stale, so late callbacks from the closed
        // session do nothing.
        gen += 1
    }

    /** User changes mode/target/context. Off turns the mic off and closes immediately. Any other mode
     * records itself as the last active mode, turns the mic on, and closes a Connecting/Live session
     * whose config no longer matches; a Fatal session is reset to Idle.
     */
    fun userSet(m: Mode, t: String, c: String): List<Effect> {
        // Unchanged settings produce no effects, even when the session is Fatal or Backoff.
        if (m == mode && t == target && c == ctx) return emptyList()
        val out = mutableListOf<Effect>()
        // Captured before closeNow() clears sockets and conn.
        val had = sockets > 0
        val was = conn
        mode = m
        target = t
        ctx = c
        if (m == Mode.Off) {
            mic = false
            closeNow()
            if (had) out.add(Effect.CloseSocket)
            out.add(Effect.MicOff)
        } else {
            lastActiveMode = m
            if (!mic) {
                mic = true
                out.add(Effect.MicOn)
            }
            val need = required(m, t, c)
            // Close only a Connecting/Live session with a stale config; a Fatal session is cleared so the
            // next explicit start can try again.
            if (need != cfg && (was == Conn.Connecting || was == Conn.Live)) {
                closeNow()
                out.add(Effect.CloseSocket)
            } else if (was == Conn.Fatal) {
                conn = Conn.Idle
                cfg = Cfg.NONE
                gen += 1
            }
        }
        return out
    }

    /** start: no-op unless Idle and the desired mode isn't Off. */
    fun canStartFetch(): Boolean = conn == Conn.Idle && mode != Mode.Off
    fun startFetch(): List<Effect> {
        if (!canStartFetch()) return emptyList()
        conn = Conn.FetchingKey
        cfg = want()
        // gen is bumped before the effect is built, so FetchKey carries the new token.
        gen += 1
        return listOf(Effect.FetchKey(gen, cfg))
    }

    // Each resolution applies only if it's the latest gen (stale tokens fall to nothing). keyOk applies a
    // still-matching key to connect; if the user moved on before it resolved, the stale started session
    // is discarded with no socket (safe — nothing was opened).
    fun keyOk(g: Int): List<Effect> {
        if (g != gen || conn != Conn.FetchingKey) return emptyList()
        return if (cfg == want()) {
            conn = Conn.Connecting
            // atMostOneSocket() holds because only keyOk increments sockets, and only from
            // FetchingKey.
            sockets += 1
            listOf(Effect.Connect(gen, cfg))
        } else {
            closeNow()
            emptyList()
        }
    }

    fun keyFail(g: Int): List<Effect> {
        if (g != gen || conn != Conn.FetchingKey) return emptyList()
        conn = Conn.Backoff
        cfg = Cfg.NONE
        // ScheduleBackoff carries this new gen; only that timer's backoffExpire is accepted.
        gen += 1
        return listOf(Effect.ScheduleBackoff(gen, backoffDelay()))
    }

    fun keyFatal(g: Int): List<Effect> {
        if (g != gen || (conn != Conn.FetchingKey && conn != Conn.Connecting)) return emptyList()
        val had = sockets > 0 // only a prior Connecting opened one
        conn = Conn.Fatal
        cfg = Cfg.NONE
        sockets = 0
        gen += 1
        return if (had) listOf(Effect.CloseSocket) else emptyList()
    }

    fun open(g: Int): List<Effect> { // only the latest socket drives state
        if (g != gen || conn != Conn.Connecting) return emptyList()
        conn = Conn.Live
        // retries resets only on a successful open, so the delays keep growing across failed
        // fetches and drops.
        retries = 0
        return emptyList()
    }

    fun drop(g: Int): List<Effect> {
        if (g != gen || (conn != Conn.Connecting && conn != Conn.Live)) return emptyList()
        conn = Conn.Backoff
        cfg = Cfg.NONE
        sockets = 0
        gen += 1
        return listOf(Effect.ScheduleBackoff(gen, backoffDelay()))
    }

    fun backoffExpire(g: Int): List<Effect> {
        if (g != gen || conn != Conn.Backoff) return emptyList()
        conn = Conn.Idle // NOT a reconnect: the next key fetch must be an explicit startFetch
        return emptyList()
    }

    private fun backoffDelay(): Long {
        // The shift is capped at 4, so retries 0,1,2,3,4+ give 500, 1000, 2000, 4000, then 8000
        // ms.
        val d = minOf(8000L, 500L shl minOf(retries, 4))
        retries += 1
        return d
    }

    // Phone mirror.
    fun phoneConnect(): List<Effect> { // mirror starts empty so the next sync always sends
        if (phoneConnected) return emptyList()
        phoneConnected = true
        phoneView = null
        return emptyList()
    }

    fun phoneDrop(): List<Effect> {
        if (!phoneConnected) return emptyList()
        phoneConnected = false
        return emptyList()
    }

    /** Re-sync the mirrored phone UI to the current state; sends only when it differs from what the
     * phone last received.
     */
    fun syncPhone(): List<Effect> {
        val s = glassesState()
        if (phoneConnected && phoneView != s) {
            phoneView = s
            return listOf(Effect.SendPhone(s))
        }
        return emptyList()
    }

    /**
     * Invariant: while Off, the mic is off, the session is Idle and no socket is open.
     */
    fun offIsSilent(): Boolean = mode != Mode.Off || (!mic && conn == Conn.Idle && sockets == 0)

    /**
     * Invariant: a Live session always uses the config the current settings require.
     */
    fun liveMatchesSettings(): Boolean = conn != Conn.Live || cfg == want()
    fun atMostOneSocket(): Boolean = sockets <= 1

    /** State-only reset: sets the observable state directly and runs no effects.
     */
    fun forceState(
        mode: Mode, target: String, ctx: String,
        conn: Conn, cfg: Cfg, mic: Boolean, sockets: Int,
        phoneConnected: Boolean, phoneView: GlassesState?,
    ) {
        // gen, retries and lastActiveMode are left as they are.
        this.mode = mode
        this.target = target
        this.ctx = ctx
        this.conn = conn
        this.cfg = cfg
        this.mic = mic
        this.sockets = sockets
        this.phoneConnected = phoneConnected
        this.phoneView = phoneView
    }

    companion object {
        // Dictation needs no translation, so its config carries no target.
        fun required(m: Mode, t: String, c: String): Cfg =
            if (m == Mode.Dictation) Cfg(false, "none", c) else Cfg(true, t, c)
    }
}
