/*
 * Keeps the phone UI's settings in the "phone" SharedPreferences file, one property per setting.
 * Every getter reads the stored value on each access, falling back to a fixed default, and every
 * setter writes with apply(), so nothing is cached here. linkStore builds a new PhoneLinkStore
 * view on each access, and all of them share the same underlying preferences.
 */
package com.qualerix.livetranslate.phone

import android.content.Context
import com.qualerix.livetranslate.EngineKind
import com.qualerix.livetranslate.Mode
import com.qualerix.livetranslate.link.Pairing
import com.qualerix.livetranslate.link.PhoneLinkStore

/**
 * 폰 UI 설정 저장.
 */
class PhonePrefs(context: Context) {
    private val p = context.getSharedPreferences("phone", Context.MODE_PRIVATE)

    var onboarded: Boolean
        get() = p.getBoolean("onboarded", false)
        set(v) { p.edit().putBoolean("onboarded", v).apply() }

    /**
     * Stores the engine's enum name; an unset value falls back to Soniox.
     */
    var engine: EngineKind
        get() = EngineKind.of(p.getString("engine", "Soniox")!!)
        set(v) { p.edit().putString("engine", v.name).apply() }

    var direct: Boolean
        get() = p.getBoolean("direct", true)
        set(v) { p.edit().putBoolean("direct", v).apply() }

    var mode: Mode
        get() = Mode.valueOf(p.getString("mode", "Translate")!!)
        set(v) { p.edit().putString("mode", v.name).apply() }

    // OFF 에서 되돌아갈 모드
    var lastActiveMode: Mode
        get() = Mode.valueOf(p.getString("lastActive", "Translate")!!)
        set(v) { p.edit().putString("lastActive", v.name).apply() }

    var target: String
        get() = p.getString("target", "")!!
        set(v) { p.edit().putString("target", v).apply() }

    // 사용자 보정 맥락
    var ctx: String
        get() = p.getString("ctx", "")!!
        set(v) { p.edit().putString("ctx", v).apply() }

    // 보정 맥락 최근 5개
    var recentCtx: List<String>
        get() = p.getString("recentCtx", "")!!.split(*charArrayOf()).filter { it.isNotEmpty() }
        set(v) { p.edit().putString("recentCtx", v.take(5).joinToString("")).apply() }

    // 글꼴 단계 (FONT_STEPS 인덱스) — 방향별 분리
    var fontStepPortrait: Int
        get() = p.getInt("fontP", 2)
        set(v) { p.edit().putInt("fontP", v).apply() }
    /**
     * Default font indexes are 2 for portrait (17 sp) and 3 for landscape (19 sp) in FONT_STEPS.
     */
    var fontStepLandscape: Int
        get() = p.getInt("fontL", 3)
        set(v) { p.edit().putInt("fontL", v).apply() }

    // 패널 접힘
    var panelCollapsed: Boolean
        get() = p.getBoolean("collapsed", false)
        set(v) { p.edit().putBoolean("collapsed", v).apply() }

    // 화면 방향 — 기본 "auto"
    var orientation: String
        get() = p.getString("orient", "auto")!!
        set(v) { p.edit().putString("orient", v).apply() }

    // 캘린더
    var calendarOn: Boolean
        get() = p.getBoolean("", true)
        set(v) { p.edit().putBoolean("", v).apply() }

    var skipAllDay: Boolean
        get() = p.getBoolean("allDay", true)
        set(v) { p.edit().putBoolean("allDay", v).apply() }

    var hideSameLanguage: Boolean
        get() = p.getBoolean("hideSame", true)
        set(v) { p.edit().putBoolean("hideSame", v).apply() }

    // 화면 켜두기 — 기본 켬
    var keepScreenOn: Boolean
        get() = p.getBoolean("screenOn", true)
        set(v) { p.edit().putBoolean("screenOn", v).apply() }

    // LLM 제목 폴리시
    var titleLlm: Boolean
        get() = p.getBoolean("titleLlm", true)
        set(v) { p.edit().putBoolean("titleLlm", v).apply() }

    /** 마이크 권한 거부 횟수. */
    var micDenials: Int
        get() = p.getInt("micDenials", 0)
        set(v) {
            // PhoneActivity increments this once per denied or unanswered microphone request.
            p.edit().putInt("micDenials", v).apply()
        }

    /** 이미 물어본 일정 id. 최근 50개만 남긴다. */
    var askedEvents: Set<String>
        get() = p.getStringSet("askedEvents", emptySet())!!
        set(v) {
            // Keeps the last 50 ids in the given set's iteration order: 51 ids leave 50.
            p.edit().putStringSet("askedEvents", v.toList().takeLast(50).toSet()).apply()
        }

    /**
     * 키 검증 기록 (엔진명 → 값). 엔진별 키 "checked_<엔진명>" 에 저장한다.
     */
    var keyChecked: Map<String, String>
        get() = EngineKind.values().associate { it.name to (p.getString("checked_${it.name}", "")!!) }
        set(v) {
            // Writes only the entries passed in, leaving other engines' stored results untouched.
            // The getter always returns an entry for every engine, empty when unset.
            val e = p.edit()
            v.forEach { (k, h) -> e.putString("checked_$k", h) }
            e.apply()
        }

    /** 안경 짝 정보와 마지막 경로. */
    val linkStore: PhoneLinkStore
        get() = object : PhoneLinkStore {
            override var pairing: Pairing?
                get() = Pairing.decode(p.getString("linkPairing", "")!!)
                set(v) { p.edit().putString("linkPairing", v?.encode() ?: "").apply() }
            override var lastRoute: String?
                get() = p.getString("linkRoute", null)
                set(v) { p.edit().putString("linkRoute", v).apply() }
        }

    companion object {
        /**
         * Caption sizes in sp. The stored font steps index this list, and its buttons are labelled
         * with the whole-number size.
         */
        val FONT_STEPS = listOf(14f, 15f, 17f, 19f, 22f, 26f)
        val FONT_NAMES = listOf("", "", "", "", "", "")
    }
}
