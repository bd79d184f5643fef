package com.qualerix.livetranslate.link

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.Context
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Glasses half of the link: advertises itself over both transports (TCP via NSD for the Wi-Fi
 * phone, SPP for Bluetooth phones) and runs each accepted connection through the same
 * [LinkHandshake]. Only one phone is kept — the newest authenticated one wins, the older one is
 * closed; everyone unverified is kicked after a deadline.
 */
class LinkServer(
    private val context: Context,
    private val store: GlassesStore,
    private val listener: Listener,
) {
    interface Listener {
        fun onLog(text: String) {}
        fun onCode(code: String?)
        fun onMessage(msg: JSONObject)
        fun onPeer(connected: Boolean, via: String)
    }

    private val codes = CodeBook(LinkConst.CODE_TTL_MS, LinkConst.MAX_BAD_CODES)
    private val pending = AtomicInteger(0)
    private val open = ConcurrentHashMap.newKeySet<() -> Unit>()
    private val watchdog = Executors.newSingleThreadScheduledExecutor()
    private val writer = Executors.newSingleThreadExecutor()

    private val gate = object : CodeGate {
        override fun open() = codes.open()

        override fun verify(check: (String) -> Boolean): CodeGate.Verdict {
            val verdict = codes.verify(check)
            // Verifying may have used up the code; clear the panel when none is left.
            if (codes.current() == null) listener.onCode(null)
            return verdict
        }
    }

    /** An authenticated phone. */
    private class Session(val channel: SecureChannel, val close: () -> Unit, val via: String)

    @Volatile
    private var active: Session? = null

    // The accept-side servers and an opaque handle for unregistering the NSD service.
    @Volatile private var tcpServer: ServerSocket? = null
    @Volatile private var btServer: BluetoothServerSocket? = null
    private var nsdListener: NsdManager.RegistrationListener? = null

    /** The TCP port in use, 0 until the server is actually listening. */
    @Volatile
    var tcpPort: Int = 0
        private set

    /** True while the SPP server is waiting in accept(). */
    @Volatile
    var bluetoothListening: Boolean = false
        private set

    @Volatile
    private var stopped = false

    /** Transport of the authenticated phone, or null when there is none. */
    val connectedVia: String? get() = active?.via

    fun start() {
        // With no pairing yet, show a code up front.
        if (store.pairing == null) newCode()
        thread(name = "link-tcp", isDaemon = true) { tcpLoop() }
        thread(name = "link-bt", isDaemon = true) { btLoop() }
    }

    fun stop() {
        stopped = true
        runCatching { tcpServer?.close() }
        runCatching { btServer?.close() }
        // Closing every connection, including those still in the handshake, unblocks their reads
        // so their threads can finish.
        open.forEach { it() }
        unregisterNsd()
        // shutdownNow drops pending deadlines and any queued sends.
        watchdog.shutdownNow()
        writer.shutdownNow()
    }

    /** Mint a code and show it. */
    fun newCode(): String {
        val code = codes.issue()
        listener.onCode(code)
        // Without this the panel keeps a dead code on screen indefinitely.
        runCatching {
            // schedule() throws once stop() has shut the watchdog down; that is swallowed. The
            // delay is the same code lifetime passed to CodeBook.
            watchdog.schedule({ if (codes.current() == null) listener.onCode(null) },
                LinkConst.CODE_TTL_MS, TimeUnit.MILLISECONDS)
        }
        return code
    }

    fun send(msg: JSONObject): Boolean {
        val s = active ?: return false
        // All sends run on the one writer thread, so messages keep their order and never
        // interleave. True only means the send was queued. It is false when there is no phone or
        // the writer is shut down. A failed send closes that connection, which ends its read loop.
        return runCatching { writer.execute { runCatching { s.channel.send(msg) }.onFailure { s.close() } } }.isSuccess
    }

    /** Site-local IPv4 addresses on up, non-loopback interfaces — what the panel shows for the Wi-Fi path. */
    fun addresses(): List<String> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
            .map { it.hostAddress ?: "" }
            .filter { it.isNotEmpty() }
    }.getOrDefault(emptyList())

    // ----- accept paths -----

    private fun handle(input: InputStream, output: OutputStream, close: () -> Unit, via: String) {
        var session: Session? = null
        var counted = false
        // A blocking read can't be interrupted from another thread, so the timer closes the
        // connection of a phone that never finishes the handshake.
        val authenticated = AtomicBoolean(false)
        // Registered before the stopped check so stop() can close it. If stop() already ran, the
        // early return still closes it in finally.
        open.add(close)
        try {
            if (stopped) return

            // At most two connections may be waiting for authentication at a time.
            if (pending.incrementAndGet() > LinkConst.MAX_PENDING) {
                pending.decrementAndGet()
                listener.onLog("link $via: 인증 전 연결이 많아 끊음")
                return
            }
            counted = true

            val timeout = watchdog.schedule({
                if (!authenticated.get()) close()
            }, LinkConst.HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS)

            val result = LinkHandshake.glasses(
                LineIo(input, output), store.glassesId, gate, store.pairing,
            )
            // Set before cancelling, so a deadline that fires at the same moment sees true and
            // leaves the connection open.
            authenticated.set(true)
            timeout.cancel(false)
            pending.decrementAndGet(); counted = false
            // A stop that lands during the handshake drops the phone before it takes the slot;
            // finally closes the connection.
            if (stopped) return

            val s = Session(result.channel, close, via)
            session = s

            // Persist the new pairing before taking over the active slot.
            result.newPairing?.let { store.pairing = it }

            // Swap in the new session before closing the old one, so the old connection's cleanup
            // sees it no longer holds the slot and stays silent. The swap is one locked step, so
            // two phones finishing together can't both miss each other.
            val old = synchronized(this) { active.also { active = s } }
            old?.close?.invoke()
            listener.onLog("link $via connected${if (result.newPairing != null) " (new pairing)" else ""}")
            listener.onPeer(true, via)

            // Forward incoming messages until the phone goes away.
            while (!stopped) listener.onMessage(result.channel.receive() ?: break)
        } catch (e: Exception) {
            listener.onLog("link $via: ${e.message}")
        } finally {
            // Releases the slot only if the handshake never finished; a successful handshake
            // already released it and cleared counted, so it is never decremented twice.
            if (counted) pending.decrementAndGet()
            // Makes a still-scheduled deadline a no-op once this connection has ended.
            authenticated.set(true)
            close()
            open.remove(close)
            // Identity check: if a newer phone has already taken the slot, this one must not clear
            // it or report a disconnect for it.
            if (session != null && active === session) {
                active = null
                listener.onPeer(false, via)
            }
        }
    }

    // ----- TCP / NSD -----

    private fun tcpLoop() {
        // Prefer the fixed port 47820 and fall back to any free port. tcpPort and NSD always carry
        // the port actually bound.
        val server = runCatching { ServerSocket(LinkConst.TCP_PORT) }.getOrNull()
            ?: runCatching { ServerSocket(0) }.getOrNull()
        if (server == null) {
            listener.onLog("link tcp: 포트를 열 수 없음")
            return
        }
        tcpServer = server
        // stop() may have run before tcpServer was set; without this check the loop would
        // enter accept() and leak the listening socket.
        if (stopped) { runCatching { server.close() }; return }

        tcpPort = server.localPort
        registerNsd(server.localPort)
        // Undoes the registration if stop() ran while it was in progress.
        if (stopped) { unregisterNsd(); runCatching { server.close() }; return }
        while (!stopped) {
            val sock = try {
                server.accept()
            } catch (e: Exception) {
                // accept() throws when stop() closes the socket; that ends the loop.
                return
            }
            runCatching { sock.tcpNoDelay = true }
            thread(name = "link-tcp-conn", isDaemon = true) {
                handle(sock.getInputStream(), sock.getOutputStream(), { runCatching { sock.close() } }, VIA_WIFI)
            }
        }
    }

    @Synchronized
    private fun registerNsd(port: Int) {
        val nsd = context.getSystemService(NsdManager::class.java) ?: return
        val info = NsdServiceInfo().apply {
            // Suffixed with the glasses id so instances on one LAN differ.
            serviceName = "QualerixTranslate-${store.glassesId.take(6)}"
            serviceType = LinkConst.NSD_TYPE
            setPort(port)
            setAttribute("id", store.glassesId)
        }
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(i: NsdServiceInfo) {
                listener.onLog("link nsd registered ${i.serviceName}:$port")
            }
            override fun onRegistrationFailed(i: NsdServiceInfo, errorCode: Int) {
                listener.onLog("link nsd failed $errorCode")
            }
            override fun onServiceUnregistered(i: NsdServiceInfo) {}
            override fun onUnregistrationFailed(i: NsdServiceInfo, errorCode: Int) {}
        }
        nsdListener = l
        runCatching { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, l) }
            .onFailure { listener.onLog("link nsd: ${it.message}") }
    }

    /** Safe to call more than once: the listener is nulled so shutdown can't run it twice. */
    @Synchronized
    private fun unregisterNsd() {
        val l = nsdListener ?: return
        nsdListener = null
        runCatching { context.getSystemService(NsdManager::class.java)?.unregisterService(l) }
    }

    // ----- Bluetooth SPP -----

    private fun btPermitted(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    private fun btLoop() {
        // Log once per distinct reason.
        var lastLog = ""
        fun log(msg: String) {
            // Only repeats of the last message are suppressed; two reasons that alternate are
            // logged every time.
            if (msg != lastLog) { lastLog = msg; listener.onLog("link bt: $msg") }
        }
        while (!stopped) {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            if (adapter == null) { log("블루투스 없음"); return }
            // Checked on every pass, so a permission granted later is picked up within 5 s.
            if (!btPermitted()) { log("권한 없음"); pause(5_000); continue }
            if (!adapter.isEnabled) { log("꺼져 있음"); pause(5_000); continue }

            val server = runCatching {
                adapter.listenUsingInsecureRfcommWithServiceRecord(LinkConst.BT_NAME, LinkConst.BT_UUID)
            }.getOrElse {
                log("열 수 없음 ${it.message}")
                pause(10_000)
                null
            } ?: continue

            btServer = server
            // Same race as the TCP path: stop() may have run before btServer was set.
            if (stopped) { runCatching { server.close() }; return }
            bluetoothListening = true
            log("수신 대기")
            try {
                while (!stopped) {
                    val sock = server.accept()
                    thread(name = "link-bt-conn", isDaemon = true) {
                        handle(sock.inputStream, sock.outputStream, { runCatching { sock.close() } }, VIA_BT)
                    }
                }
            } catch (e: Exception) {
                // Accept failed (for example Bluetooth was turned off); fall through and re-listen.
                log("수신 끊김 ${e.message}")
            } finally {
                bluetoothListening = false
                runCatching { server.close() }
            }
            // Brief wait before listening again so a failing adapter doesn't spin.
            pause(2_000)
        }
    }

    private fun pause(ms: Long) {
        // Short sleeps so stop() isn't stuck behind one of these for the full duration.
        var left = ms
        // For example, pause(5_000) is ten 500 ms sleeps, so a stop is noticed within 500 ms.
        while (!stopped && left > 0) { Thread.sleep(minOf(500, left)); left -= 500 }
    }

    companion object {
        const val VIA_WIFI = "wifi"
        const val VIA_BT = "bluetooth"
    }
}
