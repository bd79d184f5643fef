/*
 * Start commands, not tests: each runs one program under Robolectric against the stand-ins, feeds
 * it a replay of tone bursts and silences for a few seconds, and prints what its screen shows.
 *   mvn -B test -Dtest=GlassesStart      mvn -B test -Dtest=PhoneStart
 */
package com.qualerix.livetranslate.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qualerix.livetranslate.Prefs
import com.qualerix.livetranslate.glasses.GlassesActivity
import com.qualerix.livetranslate.phone.PhoneActivity
import com.qualerix.livetranslate.phone.PhonePrefs
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Writes four 1 s 300 Hz tone bursts, each followed by 1 s silence, as 16 kHz PCM to replay.pcm,
 * grants the microphone, idles the main looper for the given seconds, then prints each visible
 * non-blank text.
 */
private fun <T : Activity> run(type: Class<T>, seconds: Int) {
    StandIns.start()
    val app = RuntimeEnvironment.getApplication()
    val pcm = ByteBuffer.allocate(4 * 32000 * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (amplitude in listOf(2500, 5000, 3500, 7000)) {
        for (i in 0 until 16000) pcm.putShort((amplitude * sin(2 * Math.PI * 300 * i / 16000)).toInt().toShort())
        repeat(16000) { pcm.putShort(0) }
    }
    File(app.filesDir, "replay.pcm").writeBytes(pcm.array())
    Prefs(app).apply { sonioxKey = StandIns.SONIOX_KEY; openaiKey = StandIns.OPENAI_KEY }
    PhonePrefs(app).onboarded = true
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    val controller = Robolectric.buildActivity(type).setup()
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    println("──── ${type.simpleName} screen ────")
    fun dump(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }
    dump(controller.get().window.decorView)
    println("────")
    controller.pause().stop().destroy()
}

@RunWith(RobolectricTestRunner::class)
class GlassesStart {
    @Test fun start() = run(GlassesActivity::class.java, 8)
}

@RunWith(RobolectricTestRunner::class)
class PhoneStart {
    @Test fun start() = run(PhoneActivity::class.java, 8)
}
