package com.qualerix.livetranslate.link

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Phone → glasses. ONE job: keep an encrypted channel to the glasses and keep reconnecting.
 * Which transport carries it (Bluetooth RFCOMM or Wi-Fi TCP found via NSD) is invisible above
 * this class — everything above sees messages and "connected".
 *
 * Reconnect policy is deliberately dumb: retry with capped backoff until stopped. Only a bad
 * pairing code or a missing pairing ends the loop.
 */
class LinkClient(
    private val context: Context,
    private val store: PhoneLinkStore,
    private val listener: Listener,
) {
    interface Listener {
        /** A channel is up. */
        fun onConnected(via: String)

        fun onMessage(msg: JSONObject)
        fun onDisconnected()

        /** Human status line ("찾는 중" / "Wi-Fi로 연결 중" …). */
        fun onStatus(text: String)

        /** A TERMINAL failure for an explicit pairing attempt (bad or missing code). */
        fun onFatal(reason: String, text: String)
    }

    @Volatile private var active: Active? = null
    @Volatile private var gen = 0
    private val watchdog = Executors.newSingleThreadScheduledExecutor()

    /** Single writer thread: writes never race, never block the caller. */
    private val writer = Executors.newSingleThreadExecutor()

    val connected: Boolean get() = active != null

    /** @param code non-null → explicit pairing; null → silent reconnect only. */
    fun start(code: String? = null, manual: String? = null) {
        // Bumping gen makes any earlier loop exit at its next gen check; closing the current
        // connection unblocks that loop's reader so it can see the change.
        val myGen = ++gen
        active?.close?.invoke()
        thread(name = "link-client", isDaemon = true) {
            loop(myGen, code, manual?.trim()?.takeIf { it.isNotEmpty() })
        }
    }

    fun stop() {
        gen++
        active?.close?.invoke()
    }

    fun close() {
        stop()
        watchdog.shutdownNow()
        writer.shutdownNow()
    }

    /** Fire-and-forget send. Never blocks the caller; a failed write closes the channel. */
    fun send(msg: JSONObject): Boolean {
        val a = active ?: return false
        return runCatching {
            // A shut-down writer rejects the task, and send then returns false. One writer thread
            // keeps messages in the order they were sent.
            writer.execute {
                // Closes the connection under this channel, not only this message; the reader loop
                // then ends and the link loop reconnects.
                runCatching { a.channel.send(msg) }.onFailure { a.close() }
            }
        }.isSuccess
    }

    /**
     * Everything may block (connects, the handshake, the reader loop) — so it all runs on the
     * link thread, never on the main thread.
     */
    private fun loop(myGen: Int, firstCode: String?, manual: String?) {
        var code = firstCode
        var attempts = 0
        while (myGen == gen) {
            // Without a code or a stored pairing there is nothing to authenticate with, so the
            // loop ends instead of retrying.
            if (code == null && store.pairing == null) {
                listener.onStatus("안경과 짝지어지지 않았어요")
                return
            }
            val routes = routes(manual)
            var opened = false
            var failed: LinkException? = null
            for (route in routes) {
                if (myGen != gen) return
                listener.onStatus(route.label)
                val conn = route.open() ?: continue
                opened = true
                // The watchdog bails the HANDSHAKE out if the peer stops answering mid-way.
                val guard = AtomicBoolean(false)
                // If the handshake has not finished within 15 s, the connection is closed, so a
                // silent peer cannot hang this thread.
                val deadline = runCatching {
                    watchdog.schedule({ if (!guard.get()) conn.close() }, LinkConst.HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                }.getOrNull()
                var a: Active? = null
                try {
                    val hs = LinkHandshake.phone(LineIo(conn.input, conn.output), code, store.pairing)

                    // The guard is set before cancelling, so a watchdog that is already firing
                    // skips the close.
                    guard.set(true)
                    deadline?.cancel(false)
                    store.pairing = hs.pairing
                    store.lastRoute = conn.route
                    // Cleared only after a successful handshake; a code that failed stays set so
                    // the fatal check below can see it.
                    code = null // a pairing code is single-use — never retried
                    // A stop during the handshake returns here; finally still closes the
                    // connection, and because a is null no onDisconnected is sent.
                    if (myGen != gen) return
                    attempts = 0
                    a = Active(hs.channel, conn.close)
                    active = a
                    listener.onConnected(conn.via)
                    // Reader loop: this thread owns reading for this channel's lifetime.
                    while (myGen == gen) {
                        val msg = hs.channel.receive() ?: break
                        listener.onMessage(msg)
                    }
                } catch (e: LinkException) {
                    // Only failures before the channel was up are remembered (to show).
                    if (a == null) failed = e
                } catch (e: Exception) {
                    // Any other failure: move on to the next route.
                } finally {
                    deadline?.cancel(false)
                    conn.close()
                    // The identity check keeps a newer loop's channel from being cleared by this
                    // one.
                    if (a != null && active === a) {
                        active = null
                        if (myGen == gen) listener.onDisconnected()
                    }
                }
                // After a live channel drops, routes are rebuilt, so the route that just worked
                // (now lastRoute) is tried first.
                if (a != null) break // dropped → start over from the top
            }
            if (myGen != gen) return
            // A wrong/expired PAIRING CODE is final. Every other error is retried.
            val e = failed
            // Fatal only for an explicit pairing attempt with a code error; other failures fall
            // through to backoff.
            if (code != null && e != null && e.reason in CODE_ERRORS) {
                listener.onFatal(e.reason, e.message ?: e.reason)
                return
            }
            if (e != null) {
                listener.onStatus("${e.message} · 다시 시도 중")
            } else if (!opened) {
                listener.onStatus("안경을 찾지 못했어요 · 다시 찾는 중")
            }
            // Bounded backoff: 0.5 → 1 → 2 → 4 → 8 s, then flat. A failed round must not loop hot.
            var wait = minOf(8000L, 500L shl minOf(attempts++, 4))
            // Sleeping in 250 ms slices lets stop() end the wait within about 250 ms.
            while (myGen == gen && wait > 0) {
                val step = minOf(250L, wait)
                Thread.sleep(step)
                wait -= step
            }
        }
    }

    /** Try the route we last used, then bonded Bluetooth devices, the manual address, then discovery. */
    private fun routes(manual: String?): Sequence<Route> = sequence {
        // Keys like "bt:ADDR" and "tcp:host:port" stop the same endpoint from being tried twice in
        // one round.
        val tried = HashSet<String>()
        // The route that last worked is the most likely to work again — Bluetooth included.
        val last = store.lastRoute ?: ""
        // The sequence is lazy, so Bluetooth lookup and NSD discovery only run when the loop
        // reaches them.
        if (last.startsWith("bt:")) {
            tried += last
            yield(Route("블루투스로 연결 중") { openBt(last.removePrefix("bt:")) })
        }
        // A manual address takes precedence over the remembered Wi-Fi route.
        if (last.startsWith("tcp:") && manual == null) {
            tried += last
            yield(Route("Wi-Fi로 연결 중") { openTcp(last.removePrefix("tcp:")) })
        }
        for (d in btCandidates()) {
            val a = "bt:${d.address}"
            if (a !in tried) {
                tried += a
                yield(Route("블루투스로 찾는 중") { openBt(d.address) })
            }
        }
        if (manual != null) yield(Route("Wi-Fi 주소로 연결 중") { openTcp(manual) })
        for (hp in discover()) {
            val a = "tcp:$hp"
            if (a !in tried) {
                tried += a
                yield(Route("Wi-Fi에서 찾은 안경에 연결 중") { openTcp(hp) })
            }
        }
    }

    // ── transports ──

    private fun btPermitted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** Bonded devices that look like a Qualerix. Empty (never throws) without the permission/radio. */
    private fun btCandidates(): List<BluetoothDevice> {
        if (!btPermitted()) return emptyList()
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        return runCatching {
            adapter.bondedDevices.filter { NAME.containsMatchIn(it.name ?: "") }
        }.getOrNull() ?: emptyList()
    }

    private fun openBt(address: String): Conn? {
        if (!btPermitted()) return null
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return null
        if (!adapter.isEnabled) return null
        return runCatching {
            val device = adapter.getRemoteDevice(address)
            // Insecure RFCOMM: no pairing dialog; the handshake encrypts everything end-to-end.
            val socket = device.createInsecureRfcommSocketToServiceRecord(LinkConst.BT_UUID)
            // A failed cancel is ignored; the connect is still attempted.
            runCatching { adapter.cancelDiscovery() } // connect() is much slower mid-discovery
            // A failed connect closes the socket, so retry rounds don't pile up open sockets.
            runCatching { socket.connect() }.onFailure { runCatching { socket.close() } }.getOrThrow()
            Conn(
                input = socket.inputStream,
                output = socket.outputStream,
                close = { runCatching { socket.close() } },
                via = LinkServer.VIA_BT,
                route = "bt:$address",
            )
        }.getOrNull()
    }

    private fun openTcp(hostPort: String): Conn? = runCatching {
        val (host, port) = splitHostPort(hostPort)
        val sock = Socket()
        // 3 s connect timeout, so one unreachable address does not stall the round.
        sock.connect(InetSocketAddress(host, port), 3000)
        sock.tcpNoDelay = true
        Conn(sock.getInputStream(), sock.getOutputStream(), { runCatching { sock.close() } }, LinkServer.VIA_WIFI, "tcp:${joinHostPort(host, port)}")
    }.getOrNull()

    /** NSD browse → resolve every Qualerix found → "host:port" list, best match first. */
    private fun discover(): List<String> {
        val nsd = context.getSystemService(NsdManager::class.java) ?: return emptyList()
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        // Hold a multicast lock while browsing so mDNS answers get through.
        val multicast = runCatching {
            wifi?.createMulticastLock("qualerix-link")?.apply {
                // Not reference counted, so the single release below frees it however often
                // acquire ran.
                setReferenceCounted(false)
                acquire()
            }
        }.getOrNull()
        val found = CopyOnWriteArrayList<NsdServiceInfo>() // fed by other threads' callbacks
        val firstHit = CountDownLatch(1)
        val browse = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(s: String) {}
            override fun onServiceLost(s: NsdServiceInfo) {}
            override fun onDiscoveryStopped(s: String) {}
            // A failed start counts down too, so the wait below does not sit out the full 4 s.
            override fun onStartDiscoveryFailed(s: String, e: Int) { firstHit.countDown() }
            override fun onStopDiscoveryFailed(s: String, e: Int) {}
            override fun onServiceFound(s: NsdServiceInfo) {
                found += s
                firstHit.countDown()
            }
        }
        val started = runCatching { nsd.discoverServices(LinkConst.NSD_TYPE, NsdManager.PROTOCOL_DNS_SD, browse) }
        if (started.isFailure) {
            runCatching { nsd.stopServiceDiscovery(browse) }
            runCatching { multicast?.release() }
            return emptyList()
        }
        try {
            // Waits up to 4 s for the first service, then 300 ms for more; the result is ignored
            // because an empty list is a valid outcome.
            firstHit.await(4, TimeUnit.SECONDS)
            Thread.sleep(300) // let a few more answer — we may be holding two, prefer our own
        } finally {
            runCatching { nsd.stopServiceDiscovery(browse) }
            runCatching { multicast?.release() }
        }
        val wanted = store.pairing?.glassesId
        val ordered = found.toList()
        data class Hit(val mine: Boolean, val hostPort: String?)
        val resolved = ordered.map { svc ->
            val latch = CountDownLatch(1)
            var info: NsdServiceInfo? = null
            runCatching {
                nsd.resolveService(svc, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(s: NsdServiceInfo, e: Int) { latch.countDown() }

                    override fun onServiceResolved(s: NsdServiceInfo) {
                        info = s
                        latch.countDown()
                    }
                })
            }
            // Each service gets up to 3 s to resolve; services that fail or time out are dropped.
            latch.await(3, TimeUnit.SECONDS)
            val r = info ?: return@map Hit(false, null)
            val attrs = r.attributes
            // Only a non-empty "id" attribute equal to the stored glassesId marks our own glasses;
            // with no pairing nothing is preferred.
            val mine = wanted != null && !attrs["id"]?.let { String(it) }.isNullOrEmpty() && attrs["id"]?.let { String(it) } == wanted
            val host = r.host?.hostAddress ?: return@map Hit(false, null)
            Hit(mine, joinHostPort(host, r.port))
        }
        // The sort is stable, so our glasses come first and the rest keep discovery order.
        return resolved.sortedByDescending { it.mine }.mapNotNull { it.hostPort }
    }

    // ── plumbing ──

    private class Conn(
        val input: InputStream,
        val output: OutputStream,
        val close: () -> Unit,
        val via: String,
        val route: String,
    )

    private class Active(val channel: SecureChannel, val close: () -> Unit)

    private class Route(val label: String, val open: () -> Conn?)

    companion object {
        /** Error kinds that mean the PAIRING itself is bad — retrying the same code is pointless. */
        val CODE_ERRORS = setOf("code", "nocode")

        // Bonded device names that look like glasses.
        private val NAME = Regex("qualerix|glass", RegexOption.IGNORE_CASE)

        /** "host:port", with an IPv6 host in brackets so [splitHostPort] finds the port. */
        fun joinHostPort(host: String, port: Int) = if (':' in host) "[$host]:$port" else "$host:$port"

        /** "host", "host:port" or "[v6]:port" → (host, port) with the default port when none was given. */
        fun splitHostPort(s: String): Pair<String, Int> {
            if (s.startsWith("[") && "]:" in s) {
                s.substringAfterLast("]:").toIntOrNull()?.let { return s.substring(1, s.lastIndexOf("]:")) to it }
            }
            val colon = s.lastIndexOf(':')
            // Only a numeric tail after ONE colon is a port — "fe80::1" is an IPv6 host.
            if (colon > 0 && s.indexOf(':') == colon) {
                s.substring(colon + 1).toIntOrNull()?.let { return s.substring(0, colon) to it }
            }
            return s to LinkConst.TCP_PORT
        }
    }
}
