/*
 * Keeps the app's settings in one private SharedPreferences file. Each property reads with a
 * default and writes through apply(), which returns before the value reaches disk. The mode
 * getters fall back to Translate when the stored name matches no enum constant. linkStore exposes
 * the same file as a GlassesStore: the glasses id is created on first read, and the pairing is
 * stored as an encoded string. The file also provides the target-language options and a display
 * label for each mode.
 */
package com.qualerix.livetranslate

import android.content.Context
import android.content.SharedPreferences
import com.qualerix.livetranslate.link.GlassesStore
import com.qualerix.livetranslate.link.LinkCrypto
import com.qualerix.livetranslate.link.Pairing

class Prefs(context: Context) {
    /**
     * Every key lives in this one "live-translate" file, so renaming a key resets that setting to
     * its default for existing installs.
     */
    private val p: SharedPreferences = context.getSharedPreferences("live-translate", Context.MODE_PRIVATE)

    // Operating mode; an unknown stored value falls back to Translate.
    var mode: Mode
        get() = try { Mode.valueOf(p.getString("mode", "Translate")!!) } catch (e: Throwable) { Mode.Translate }
        set(v) { p.edit().putString("mode", v.name).apply() }
    // The last *active* (non-Off) mode. Defaults to Translate.
    var lastActiveMode: Mode
        get() = try { Mode.valueOf(p.getString("lastActive", "Translate")!!) } catch (e: Throwable) { Mode.Translate }
        set(v) { p.edit().putString("lastActive", v.name).apply() }
    var target: String
        get() = p.getString("target", "ko")!!
        set(v) { p.edit().putString("target", v).apply() }
    /**
     * Defaults to an empty string when no context has been saved.
     */
    var ctx: String
        get() = p.getString("ctx", "")!!
        set(v) { p.edit().putString("ctx", v).apply() }
    // Display size (sp) + viewport drag offset.
    var fontSp: Float
        get() = p.getFloat("fontSp", DisplaySettings.DEFAULT_FONT)
        set(v) { p.edit().putFloat("fontSp", v).apply() }
    /**
     * Both offsets default to 0, so a fresh install shows the viewport without any drag applied.
     */
    var offsetX: Int
        get() = p.getInt("offsetX", 0)
        set(v) { p.edit().putInt("offsetX", v).apply() }
    var offsetY: Int
        get() = p.getInt("offsetY", 0)
        set(v) { p.edit().putInt("offsetY", v).apply() }
    // API keys.
    var sonioxKey: String
        get() = p.getString("sonioxKey", "")!!
        set(v) { p.edit().putString("sonioxKey", v).apply() }
    var openaiKey: String
        get() = p.getString("openaiKey", "")!!
        set(v) { p.edit().putString("openaiKey", v).apply() }
    var geminiKey: String
        get() = p.getString("geminiKey", "")!!
        set(v) { p.edit().putString("geminiKey", v).apply() }
    // Relay server: hands out engine keys when none is stored here.
    var relayUrl: String
        get() = p.getString("relayUrl", "")!!
        set(v) { p.edit().putString("relayUrl", v).apply() }
    var relayToken: String
        get() = p.getString("relayToken", "")!!
        set(v) { p.edit().putString("relayToken", v).apply() }
    /** The link identity (glassesId + pairing), persisted in these prefs. The id is generated on first use.
     */
    val linkStore: GlassesStore
        get() = object : GlassesStore {
            // Nothing is cached: each read checks the prefs again, and only the first read
            // generates and stores an id.
            override val glassesId: String get() {
                val ex = p.getString("linkId", "")!!
                if (ex.isNotEmpty()) return ex
                // The id is 8 random bytes written as hex, so 16 characters long.
                val id = LinkCrypto.hex(LinkCrypto.random(8))
                p.edit().putString("linkId", id).apply()
                return id
            }
            override var pairing: Pairing?
                get() = Pairing.decode(p.getString("linkPairing", "")!!)
                set(v) {
                    // Setting null clears the pairing by storing an empty string.
                    p.edit().putString("linkPairing", v?.encode() ?: "").apply()
                }
        }
}

/** Target-language picker options. */
val TARGETS = listOf(
    Target("ko", "한국어"),
    Target("en", "English"),
    Target("ja", "日本語"),
    Target("zh", "中文"),
    Target("es", "Español"),
    Target("fr", "Français"),
    Target("de", "Deutsch"),
)

/**
 * With no else branch, this when must cover every Mode, so adding a mode requires a label here.
 */
fun modeLabel(m: Mode) = when (m) {
    Mode.Dictation -> "받아쓰기"
    Mode.Translate -> "번역"
    Mode.Both -> "원문+번역"
    Mode.Off -> "끄기"
}
