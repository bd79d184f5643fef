package com.qualerix.livetranslate.link

import java.io.IOException
import java.nio.ByteBuffer
import org.json.JSONObject

/**
 * 핸드셰이크가 끝난 뒤의 암호 채널 — 한 줄에 메시지 하나, AES-GCM 으로 봉한 JSON.
 *
 * IV 는 방향 바이트(안경 1, 폰 2) + 0 세 바이트 + 8바이트 카운터라 같은 키 아래 다시 쓰이지 않는다.
 * 받는 쪽은 상대 방향의 바로 다음 카운터만 받는다 — 재전송·순서 바뀜은 "auth" 로 끊는다.
 * [send] 는 쓰기 스레드, [receive] 는 읽기 스레드에서 동시에 불려도 된다.
 */
class SecureChannel(private val io: LineIo, private val key: ByteArray, iAmGlasses: Boolean) {
    private val mine: Byte = if (iAmGlasses) 1 else 2
    private val theirs: Byte = if (iAmGlasses) 2 else 1
    private var sent = 0L
    private var received = 0L

    @Synchronized
    @Throws(IOException::class)
    fun send(msg: JSONObject) {
        val n = sent++
        val sealed = LinkCrypto.seal(key, iv(mine, n), msg.toString().toByteArray())
        io.write(JSONObject().put("n", n).put("c", LinkCrypto.b64(sealed)))
    }

    /** 다음 메시지 (스트림이 끝나면 null). */
    @Throws(IOException::class)
    fun receive(): JSONObject? {
        val line = io.read() ?: return null
        val n = line.optLong("n", -1)
        if (n != received) throw LinkException("auth", LinkHandshake.reasonText("auth"))
        val plain = runCatching { LinkCrypto.open(key, iv(theirs, n), LinkCrypto.unb64(line.optString("c"))) }
            .getOrElse { throw LinkException("auth", LinkHandshake.reasonText("auth")) }
        received++
        return runCatching { JSONObject(String(plain)) }.getOrElse { throw LinkException("bad-json") }
    }

    private fun iv(dir: Byte, n: Long): ByteArray =
        ByteBuffer.allocate(12).put(dir).put(ByteArray(3)).putLong(n).array()
}
