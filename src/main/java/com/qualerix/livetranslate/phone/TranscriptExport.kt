package com.qualerix.livetranslate.phone

/**
 * 내보내기용 발화 묶음 — [TranscriptStore.Transcript.toText] 와 같은 규칙으로 문장을 턴으로 나눈다:
 * 화자가 바뀌면 새 제목(화자 이름), 화자 없는 문장은 지금 턴에 붙고, 원문 없는 번역 전용 문장은
 * "번역" 제목의 턴 하나가 된다.
 */
object TranscriptExport {

    class Turn(val heading: String?, val sentences: List<TranscriptStore.Sentence>)

    fun turns(tr: TranscriptStore.Transcript): List<Turn> {
        val out = mutableListOf<Turn>()
        var heading: String? = null
        var cur = mutableListOf<TranscriptStore.Sentence>()
        var lastSpk = ""
        fun close() { if (cur.isNotEmpty()) out += Turn(heading, cur); cur = mutableListOf() }
        for (s in tr.sentences) {
            if (s.src.isEmpty() && s.tgt.isNotEmpty() && s.spk.isEmpty()) {
                close()
                out += Turn("번역", listOf(s))
                heading = null
                lastSpk = ""
                continue
            }
            if (s.spk.isNotEmpty() && s.spk != lastSpk) {
                close()
                heading = tr.speakerName(s.spk)
                lastSpk = s.spk
            }
            cur += s
        }
        close()
        return out
    }
}
