/*
 * Keeps each transcription session as one JSON file in a directory and reads the files back.
 * create picks an unused file name from the start time, upsert merges sentences into the in-memory
 * Transcript by key, and save rewrites the whole file through a temporary file and a rename. list
 * and load use the same decode, and an unreadable file is skipped or yields null. Changes from
 * upsert stay in memory until save is called.
 */
package com.qualerix.livetranslate.phone

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * 로컬 트랜스크립 영속 저장소 (한 세션 = 한 JSON 파일).
 *
 * 재전송된 sentence 는 key 기반으로 in-place 갱신.
 * 파일명: yyyyMMdd-HHmmss.json (시작 epoch ms 기준).
 */
class TranscriptStore(private val dir: File) {

    /**
     * ended starts equal to started and is raised only when a new key is added, so replacing an
     * existing sentence never moves it.
     */
    class Transcript(
        val file: File,
        val started: Long,
        var ended: Long,             // 추가된 문장 t 최댓값
        val engine: String,
        val target: String,
        val context: String,
        var title: String = "",      // 사용자 지정 제목 (빈 문자열 = 미설정)
        var titleSource: String = "", // 제목 출처 (파일에 없으면 빈 문자열)
        val speakers: MutableMap<String, String> = LinkedHashMap(),  // 라벨→이름
        val sentences: MutableList<Sentence> = ArrayList()
    ) {
        val id: String get() = file.nameWithoutExtension
        /**
         * distinct keeps the first occurrence, so labels come in order of first appearance, and
         * empty labels are left out.
         */
        val speakerIds: List<String> get() = sentences.map { it.spk }.filter { it.isNotEmpty() }.distinct()
        /**
         * A missing or blank name falls back to a generated label; for example, label "2" with no
         * entry gives "화자 2".
         */
        fun speakerName(spk: String): String = speakers[spk]?.takeIf { it.isNotBlank() } ?: "화자 $spk"

        /** 일시 · 엔진 메타 한 줄. */
        internal fun exportMetadata(): String =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(Date(started)) + " · " + engine

        /** 화자 구분 있으면 [화자명] 블록으로 그룹핑, 없으면 평문. */
        fun toText(): String {
            val sb = StringBuilder()
            sb.append(title.ifEmpty { "전사" }).append('\n')
            sb.append(exportMetadata()).append("\n\n")
            var lastSpk = ""
            for (s in sentences) {
                if (s.src.isEmpty() && s.tgt.isNotEmpty() && s.spk.isEmpty()) {
                    // 원문 없는 번역 전용 문장 — 화자 블록 흐름 끊고 [번역] 라벨.
                    sb.append("\n[번역]\n").append(s.tgt).append("\n\n")
                    // Clearing lastSpk makes the next speaker sentence print its header again,
                    // even if it is the same speaker as before the translation block.
                    lastSpk = ""
                    continue
                }
                // A header is written only when the label changes. Unlabelled sentences leave
                // lastSpk alone, so A, unlabelled, A prints a single [A] header.
                if (s.spk.isNotEmpty() && s.spk != lastSpk) { sb.append('[').append(speakerName(s.spk)).append("]\n"); lastSpk = s.spk }
                sb.append(s.src).append('\n')
                // The arrow line is skipped when the translation equals the source, so identical
                // text appears only once.
                if (s.tgt.isNotEmpty() && s.tgt != s.src) sb.append("  → ").append(s.tgt).append('\n')
            }
            return sb.toString()
        }
    }

    data class Sentence(val key: String, val t: Long, val src: String, val tgt: String, val spk: String)

    init { dir.mkdirs() }

    fun create(started: Long, engine: String, target: String, context: String): Transcript {
        var f = File(dir, NAME.format(Date(started)) + ".json")
        // 동일 초 충돌 방지.
        var i = 1
        // If the base name is taken, "-1", then "-2" and so on are tried. The suffix becomes part
        // of id, which load turns back into the same file name.
        while (f.exists()) { f = File(dir, NAME.format(Date(started)) + "-$i.json"); i++ }
        return Transcript(f, started, started, engine, target, context)
    }

    /** key in-place 갱신/신규. 내용이 실제로 바뀌었는지 반환. */
    fun upsert(tr: Transcript, s: Sentence): Boolean {
        val idx = tr.sentences.indexOfFirst { it.key == s.key }
        // Equality covers all five Sentence fields. Re-sending an identical sentence returns
        // false. A changed one replaces the entry at its index, so the list order stays the order
        // of first arrival.
        return if (idx < 0) { tr.sentences.add(s); tr.ended = maxOf(tr.ended, s.t); true }
        else if (tr.sentences[idx] == s) false
        else { tr.sentences[idx] = s; true }
    }

    /** 문장이 없으면 저장하지 않고 기존 파일 삭제. */
    fun save(tr: Transcript) {
        // An empty transcript leaves no file behind, so list never shows a session with no
        // sentences.
        if (tr.sentences.isEmpty()) { tr.file.delete(); return }
        // 임시 파일에 쓰고 완성되면 rename — 크래시/킬 중 쓰기가 있어도 기존 파일이 항상 온전 (JSON 깨짐 방지).
        val tmp = File(dir, tr.file.name + ".tmp")
        FileOutputStream(tmp).use { fos ->
            fos.write(encode(tr).toString().toByteArray()); fos.flush()
            fos.fd.sync()                    // 디스크 반영 보장 — 크래시/킬로 0바이트 원본+tmp 소실되는 틈 차단
        }
        // If the rename fails, the old file is deleted and the rename is tried again. A second
        // failure leaves the data only in the .json.tmp file, which list ignores.
        if (!tmp.renameTo(tr.file)) { tr.file.delete(); tmp.renameTo(tr.file) }
    }

    /** 트랜스크립트 삭제. */
    fun delete(tr: Transcript): Boolean = tr.file.delete() || !tr.file.exists()

    /** 전체 목록 (최신순) — 손상 파일 skip. */
    fun list(): List<Transcript> = (dir.listFiles() ?: emptyArray())
        .filter { it.isFile && it.name.endsWith(".json") }
        .mapNotNull { f -> runCatching { decode(f, JSONObject(f.readText())) }.getOrNull() }
        .sortedByDescending { it.started }

    /**
     * id is the file name without ".json", matching Transcript.id.
     */
    fun load(id: String): Transcript? {
        val f = File(dir, "$id.json")
        return if (!f.exists()) null else runCatching { decode(f, JSONObject(f.readText())) }.getOrNull()
    }

    private fun encode(tr: Transcript): JSONObject = JSONObject()
        .put("started", tr.started).put("ended", tr.ended)
        .put("engine", tr.engine).put("target", tr.target).put("context", tr.context)
        .put("title", tr.title).put("titleSource", tr.titleSource)
        .put("speakers", JSONObject(tr.speakers))
        .put("sentences", JSONArray().apply {
            for (s in tr.sentences) put(
                JSONObject().put("k", s.key).put("t", s.t)
                    .put("src", s.src).put("tgt", s.tgt).put("spk", s.spk)
            )
        })

    private fun decode(f: File, j: JSONObject): Transcript {
        // Only "started" is required: getLong throws without it, so list skips the file and load
        // returns null. Missing fields become 0 or empty strings.
        val tr = Transcript(f, j.getLong("started"), j.optLong("ended"),
            j.optString("engine"), j.optString("target"), j.optString("context"),
            j.optString("title"), j.optString("titleSource"))
        j.optJSONObject("speakers")?.let { spk -> spk.keys().forEach { k -> tr.speakers[k] = spk.optString(k) } }
        val arr = j.optJSONArray("sentences") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            tr.sentences.add(
                Sentence(o.optString("k", i.toString()), o.optLong("t"),
                    o.optString("src"), o.optString("tgt"), o.optString("spk"))
            )
        }
        return tr
    }

    companion object {
        private val NAME = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)

        /** 리스트 그룹 라벨: 오늘 / 어제 / 또는 날짜. */
        fun dayLabel(t: Long, now: Long = System.currentTimeMillis()): String {
            // Both times are split into year and day-of-year in the default time zone, and dates
            // are compared by calendar day, not by 24-hour spans.
            val d = Calendar.getInstance().apply { timeInMillis = t }
            val n = Calendar.getInstance().apply { timeInMillis = now }
            return when {
                d.get(Calendar.YEAR) == n.get(Calendar.YEAR) && d.get(Calendar.DAY_OF_YEAR) == n.get(Calendar.DAY_OF_YEAR) -> "오늘"
                isYesterday(d, n) -> "어제"
                d.get(Calendar.YEAR) == n.get(Calendar.YEAR) ->
                    SimpleDateFormat("M월 d일", Locale.KOREA).format(Date(t))
                else -> SimpleDateFormat("yyyy년 M월 d일", Locale.KOREA).format(Date(t))
            }
        }

        private fun isYesterday(d: Calendar, n: Calendar): Boolean {
            // Going back one day on the clone handles the year boundary, so a time on Dec 31
            // counts as yesterday when now is Jan 1.
            val y = (n.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
            return d.get(Calendar.YEAR) == y.get(Calendar.YEAR) && d.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
        }

        fun duration(ms: Long): String {
            // Integer division rounds down. 59,999 ms gives 0, which shows as "1분 미만". 3,723,000
            // ms gives 62 minutes, which shows as "1시간 2분".
            val m = (ms / 60_000).toInt()
            return when {
                m < 1 -> "1분 미만"
                m < 60 -> "${m}분"
                else -> "${m / 60}시간 ${m % 60}분"
            }
        }
    }
}
