/*
 * Delivers 16 kHz mono 16-bit audio to onChunk in 8000-sample (half-second) arrays on a background
 * thread. It reads the microphone or, when the given file exists, replays that file in a loop.
 * Both loops poll the volatile running flag that start and stop set, and each delivered array is a
 * fresh copy.
 */
package com.qualerix.livetranslate

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

/** 採音 → 成 0.5 秒(8000 sample @16k)int16 chunk 回呼。有 replay 檔時改讀檔。 */
class AudioCapture(private val replayFile: File? = null, private val onChunk: (ShortArray) -> Unit) {
    private var thread: Thread? = null
    @Volatile private var running = false

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // A second start while running keeps the existing thread and reports success.
        if (running) return true
        // A replay file that does not exist falls through to the microphone.
        replayFile?.let { if (it.exists()) return startReplay(it) }
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = try {
            // The buffer is at least 32000 bytes, which holds two chunks of 16-bit samples; a
            // constructor failure returns false.
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(minBuf, CHUNK * 4))
        } catch (e: Exception) { return false }
        if (record.state != AudioRecord.STATE_INITIALIZED) { record.release(); return false }
        running = true
        record.startRecording()
        thread = Thread({
            val buf = ShortArray(CHUNK)
            while (running) {
                var got = 0
                while (got < CHUNK && running) {
                    val n = record.read(buf, got, CHUNK - got)
                    // A zero or negative read abandons the partial chunk, and the outer loop then
                    // starts a new one.
                    if (n <= 0) break
                    got += n
                }
                // The copy is needed because buf is reused by the next read.
                if (got == CHUNK && running) onChunk(buf.copyOf())
            }
            try { record.stop() } catch (e: Exception) {}
            record.release()
        }, "audio-capture")
        thread!!.start()
        return true
    }

    private fun startReplay(file: File): Boolean {
        running = true
        thread = Thread({
            // 讀整個檔為 int16 PCM，循環送入
            val bytes = file.readBytes()
            val all = ShortArray(maxOf(bytes.size / 2, CHUNK))
            // Whole file is taken as raw little-endian samples; an odd trailing byte is dropped, and
            // a file shorter than CHUNK is padded with silence.
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(all, 0, bytes.size / 2)
            var pos = 0
            while (running) {
                // Wraps to the start when a full chunk no longer fits, so a trailing partial chunk
                // is never sent.
                if (pos + CHUNK > all.size) pos = 0
                onChunk(all.copyOfRange(pos, pos + CHUNK))
                pos += CHUNK
                Thread.sleep(500) // 模擬即時節奏
            }
        }, "audio-replay")
        thread!!.start()
        return true
    }

    fun stop() {
        running = false
        // Waits at most 700 ms, a bit longer than one 500 ms replay sleep.
        thread?.join(700)
        thread = null
    }

    companion object { const val SAMPLE_RATE = 16000; const val CHUNK = 8000 }
}
