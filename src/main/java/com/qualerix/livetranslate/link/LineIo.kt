/*
 * Sends and receives newline-terminated JSON objects over a pair of byte streams, with the input
 * buffered. Writes lock the output stream, so concurrent writers never interleave their lines.
 * Reads take one byte at a time up to a newline and throw LinkException when a line is oversized
 * or is not valid JSON.
 */
package com.qualerix.livetranslate.link

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONObject

/**
 * 스트림 위에서 한 줄씩 주고받는 JSON.
 *
 * 줄당 [MAX_LINE] 바이트로 막는다 — 더 긴 줄은 [LinkException] 으로 자른다
 * (무한 버퍼링 차단).
 */
class LineIo(
    input: InputStream,
    private val output: OutputStream,
) {
    private val input = if (input is BufferedInputStream) input else BufferedInputStream(input)

    @Throws(IOException::class)
    fun write(o: JSONObject) = synchronized(output) {
        output.write("$o\n".toByteArray())
        output.flush()
    }

    /** 한 줄 (스트림이 끝나면 null). 너무 길거나 JSON 이 아니면 [LinkException] 으로 간다. */
    @Throws(IOException::class)
    fun read(): JSONObject? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // At end of stream, any partial line collected so far is dropped.
            if (b < 0) return null
            if (b == '\n'.code) break
            buf.write(b)
            // The check runs after every byte, so a line of exactly MAX_LINE bytes passes and byte
            // MAX_LINE + 1 throws.
            if (buf.size() > MAX_LINE) throw LinkException("too-long", "한 줄이 너무 깁니다")
        }
        return runCatching { JSONObject(buf.toString("UTF-8")) }.getOrElse { throw LinkException("bad-json") }
    }

    @Throws(IOException::class)
    fun readOrThrow(): JSONObject = read() ?: throw LinkException("closed", "상대가 연결을 끊었습니다")

    companion object {
        const val MAX_LINE = 64 * 1024
    }
}
