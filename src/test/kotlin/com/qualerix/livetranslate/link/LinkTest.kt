/*
 * Plain JUnit tests of LinkHandshake and SecureChannel, run over loopback sockets with a thread
 * pool for the glasses side. The CodeBook always hands out "123456", so tests can offer the right
 * code or a wrong one. link() runs one handshake end to end and returns the glasses result as a
 * Future next to the phone result. The last test drives SecureChannel over in-memory streams to
 * check a changed line, a replayed line and end of input.
 */
package com.qualerix.livetranslate.link

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class LinkTest {
    private val pool = Executors.newCachedThreadPool()
    /**
     * The code generator always returns "123456", which the tests then offer as the correct code.
     */
    private val book = CodeBook(newCode = { "123456" })

    @After fun tearDown() { pool.shutdownNow() }

    /** Runs the glasses side on a loopback socket and the phone side here. */
    private fun link(code: String?, glassesPaired: Pairing?, phonePaired: Pairing?):
        Pair<Future<LinkHandshake.GlassesResult>, LinkHandshake.PhoneResult> {
        // Port 0 lets the system pick a free port, which is read back through localPort. The
        // glasses side accepts one connection and then closes the server socket.
        val server = ServerSocket(0)
        val glasses = pool.submit(Callable {
            server.accept().use { s -> LinkHandshake.glasses(LineIo(s.getInputStream(), s.getOutputStream()), "g1", book, glassesPaired) }
                .also { server.close() }
        })
        val s = Socket("127.0.0.1", server.localPort)
        // The phone side runs on the test thread, so its LinkException leaves link() directly. A
        // failure on the glasses side stays inside the returned Future.
        return glasses to LinkHandshake.phone(LineIo(s.getInputStream(), s.getOutputStream()), code, phonePaired)
    }

    /**
     * Returns the reason of the LinkException the block throws. fail() throws an AssertionError,
     * which is not a LinkException, so a block that finishes normally fails the test.
     */
    private fun reason(block: () -> Unit): String =
        try { block(); fail("no LinkException"); "" } catch (e: LinkException) { e.reason }

    @Test fun pairingGivesChannelsBothWaysAndResumeWorks() {
        // issue() puts "123456" into the book before the phone offers it.
        book.issue()
        val server = ServerSocket(0)
        val glasses = pool.submit(Callable {
            val s = server.accept()
            val r = LinkHandshake.glasses(LineIo(s.getInputStream(), s.getOutputStream()), "g1", book, null)
            r.channel.send(JSONObject().put("type", "state"))
            r to r.channel.receive()
        })
        val s = Socket("127.0.0.1", server.localPort)
        val phone = LinkHandshake.phone(LineIo(s.getInputStream(), s.getOutputStream()), "123456", null)
        phone.channel.send(JSONObject().put("type", "set"))
        assertEquals("state", phone.channel.receive()!!.getString("type"))
        val (g, got) = glasses.get()
        assertEquals("set", got!!.getString("type"))
        // Pairing by code yields newPairing, and its phoneId must match the pairing the phone
        // kept.
        assertNotNull(g.newPairing)
        assertEquals(phone.pairing.phoneId, g.newPairing!!.phoneId)

        // Resuming with both stored pairings and no code gives no newPairing. The same resume with
        // a different 32-byte key must end in "auth".
        val (resumed, _) = link(null, g.newPairing, phone.pairing)
        assertNull(resumed.get().newPairing)
        val changed = Pairing(phone.pairing.glassesId, phone.pairing.phoneId, ByteArray(32))
        assertEquals("auth", reason { link(null, g.newPairing, changed) })
    }

    @Test fun addressesSplitIntoHostAndPort() {
        assertEquals("10.0.0.2" to 5000, LinkClient.splitHostPort("10.0.0.2:5000"))
        // An address without a port gets 47820. joinHostPort must give a form that splitHostPort
        // reads back, even with an IPv6 scope such as %wlan0.
        assertEquals("fe80::1" to 47820, LinkClient.splitHostPort("fe80::1"))
        assertEquals("fe80::1%wlan0" to 47821, LinkClient.splitHostPort(LinkClient.joinHostPort("fe80::1%wlan0", 47821)))
    }

    @Test fun wrongCodeFailsThenBurnsTheCode() {
        book.issue()
        // Each of the LinkConst.MAX_BAD_CODES wrong tries reports "code". After them, even the
        // right code gets "nocode", so the issued code is used up.
        repeat(LinkConst.MAX_BAD_CODES) { assertEquals("code", reason { link("000000", null, null) }) }
        assertEquals("nocode", reason { link("123456", null, null) })
    }

    @Test fun tamperedOrReplayedLineFailsAuth() {
        // Key bytes run 0 to 31. The sender acts as the glasses side and every receiver as the
        // other side.
        val key = ByteArray(32) { it.toByte() }
        val out = ByteArrayOutputStream()
        val sender = SecureChannel(LineIo(ByteArrayInputStream(ByteArray(0)), out), key, iAmGlasses = true)
        sender.send(JSONObject().put("a", 1))
        val line = out.toString()
        fun receiver(text: String) = SecureChannel(LineIo(ByteArrayInputStream(text.toByteArray()), ByteArrayOutputStream()), key, false)
        assertEquals(1, receiver(line).receive()!!.getInt("a"))
        val c = JSONObject(line).getString("c")
        // Changes the first character of the "c" field, so the line no longer passes
        // authentication.
        val tampered = JSONObject(line).put("c", (if (c[0] == 'A') "B" else "A") + c.substring(1)).toString() + "\n"
        assertEquals("auth", reason { receiver(tampered).receive() })
        // A stream holding the same line twice: the first copy is accepted and the second must
        // fail with "auth".
        val twice = receiver(line + line)
        twice.receive()
        assertEquals("auth", reason { twice.receive() })
        // An empty stream gives null rather than an exception.
        assertNull(receiver("").receive())
    }
}
