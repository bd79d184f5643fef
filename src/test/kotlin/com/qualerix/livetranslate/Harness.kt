package com.qualerix.livetranslate

import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Test input and waiting: tone bursts with silences as 16 kHz PCM, and a main-looper wait. */
object Harness {
    /** 1 s bursts at the given amplitudes, each followed by 1 s of silence, as little-endian PCM. */
    fun tones(vararg amplitudes: Int): ByteArray {
        val b = ByteBuffer.allocate(amplitudes.size * 32000 * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (a in amplitudes) {
            for (i in 0 until 16000) b.putShort((a * sin(2 * PI * 440 * i / 16000)).toInt().toShort())
            repeat(16000) { b.putShort(0) }
        }
        return b.array()
    }

    fun replay(dir: File, vararg amplitudes: Int) = File(dir, "replay.pcm").writeBytes(tones(*amplitudes))

    /** Runs the main looper until [cond] holds, failing after [ms]. */
    fun waitFor(ms: Long = 20_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }
}

/** The first button under [root] whose label is [label], clicked. */
fun android.view.View.click(label: String) {
    fun find(v: android.view.View): android.widget.Button? = when {
        v is android.widget.Button && v.text.toString() == label && v.isShown -> v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    (find(this) ?: org.junit.Assert.fail("no button $label") as Nothing).performClick()
}
