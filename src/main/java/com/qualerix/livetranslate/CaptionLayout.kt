package com.qualerix.livetranslate

/**
 * Turns a [CaptionInput] into the caption rows to show: the newest closed
 * entries as history, then the open line. Layout knobs are ctor params:
 *
 * - [anchorBottom] = true   — content at the bottom with blanks above
 *                             ([stabilize]); `false` fills from the top ([fillTop]).
 * - [visualBreak] = true    — a blank row between the history and the open line.
 * - [hideEcho] = false      — drop closed entries whose translation equals
 *                             the source (not in Dictation).
 */
class CaptionLayout(
    private val anchorBottom: Boolean = true,
    private val visualBreak: Boolean = true,
    // Interim non-shrinking: within one phase (keyed by the closed count)
    // the rendered open line only grows; a new phase resets the baseline.
    private val nonShrink: Boolean = true,
    // How many of the newest closed entries are shown.
    private val history: Int = 2,
    // Both mode: render the whole closed source (wrapped) instead of a
    // one-line tail.
    private val fullSource: Boolean = false,
) {
    var hideEcho: Boolean = false

    // Phase key and longest text shown so far for the non-shrinking open line.
    private var openKey: Int = -1
    private var openShown: String = ""

    /** Reset at a session boundary: forget the non-shrinking open-line state. */
    fun reset() {
        openKey = -1
        openShown = ""
    }

    fun build(
        input: CaptionInput,
        mode: Mode,
        budget: Int,
        maxLines: Int,
    ): List<CaptionLine> {
        if (mode == Mode.Off || maxLines <= 0) {
            return List(maxOf(0, maxLines)) { CaptionLine("", Tone.Blank) }
        }

        val out = mutableListOf<CaptionLine>()

        // `hideEcho` drops closed entries whose translation equals the
        // source. Dictation is exempt: the source IS its subject.
        val shown = if (hideEcho && mode != Mode.Dictation)
            input.closed.filter { it.src != it.tgt }
        else input.closed
        // History (newest `history`)
        val recent = shown.takeLast(history)
        // The previous shown entry's speaker, so consecutive entries of the
        // same speaker are not re-labelled.
        var lastSpk = ""
        recent.forEachIndexed { i, e ->
            // A blank row carrying the speaker label before a new speaker's
            // first entry.
            if (e.speaker.isNotEmpty() && e.speaker != lastSpk)
                out += CaptionLine("", Tone.Blank, e.speaker)
            if (e.speaker.isNotEmpty()) lastSpk = e.speaker
            val tone = if (i == recent.lastIndex) Tone.Recent else Tone.Old
            when (mode) {
                Mode.Dictation -> add(out, e.src, tone, budget)
                Mode.Translate -> add(out, e.tgt, tone, budget)
                Mode.Both -> {
                    // Source first: in full (wrapped) with fullSource,
                    // otherwise cut to a one-line tail; then the translation.
                    if (fullSource) add(out, e.src, Tone.Source, budget)
                    else addTail(out, e.src, budget)
                    add(out, e.tgt, tone, budget)
                }
                Mode.Off -> {} // already handled above
            }
        }

        // Open line: Dictation streams the source; Translate/Both stream the
        // target. Both also shows the open source as a tail line above it.
        val rawOpen = cleanLeading(
            if (mode == Mode.Dictation) input.openSrc else input.openTgt,
        )
        val open = if (nonShrink) nonShrinking(rawOpen, input.closedCount) else rawOpen
        if (open.isNotEmpty()) {
            if (out.isNotEmpty() && visualBreak) out += CaptionLine("", Tone.Blank)
            // Both: the open-source line sits just above the open translation.
            if (mode == Mode.Both && input.openSrc.isNotEmpty()) {
                addTail(out, input.openSrc, budget)
            }
            add(out, open, Tone.Open, budget)
        } else if (mode == Mode.Both && input.openSrc.isNotEmpty()) {
            if (out.isNotEmpty() && visualBreak) out += CaptionLine("", Tone.Blank)
            addTail(out, input.openSrc, budget)
        }

        return if (anchorBottom) stabilize(out, maxLines) else fillTop(out, maxLines)
    }

    private fun nonShrinking(text: String, key: Int): String {
        if (key != openKey) {
            openKey = key
            openShown = ""
        }
        if (text.length >= openShown.length) openShown = text
        return openShown
    }

    /**
     * Adds the end of [text] that fits one line of [budget] columns as a
     * [Tone.Source] row.
     */
    private fun addTail(out: MutableList<CaptionLine>, text: String, budget: Int) {
        val clean = cleanLeading(text)
        if (clean.isEmpty()) return
        out += CaptionLine(tail(clean, budget), Tone.Source)
    }

    private fun add(out: MutableList<CaptionLine>, text: String, tone: Tone, budget: Int) {
        val clean = cleanLeading(text)
        if (clean.isEmpty()) return
        for (line in wrap(clean, budget)) out += CaptionLine(line, tone)
    }

    companion object {
        /** Pattern removed from the text by [cleanLeading]. */
        private val LEADING_PUNCT = Regex("")

        /** Removes [LEADING_PUNCT] matches, then trims. */
        fun cleanLeading(text: String): String =
            LEADING_PUNCT.replace(text, "").trim()

        /**
         * Exactly [maxLines] rows with the content anchored to the bottom:
         * blanks on top, overflow clipped from the top.
         */
        fun stabilize(lines: List<CaptionLine>, maxLines: Int): List<CaptionLine> =
            if (lines.size >= maxLines) lines.takeLast(maxLines)
            else List(maxLines - lines.size) { CaptionLine("", Tone.Blank) } + lines

        /** Top-anchored counterpart of [stabilize]: content first, blanks below. */
        fun fillTop(lines: List<CaptionLine>, maxLines: Int): List<CaptionLine> =
            if (lines.size >= maxLines) lines.takeLast(maxLines)
            else lines + List(maxLines - lines.size) { CaptionLine("", Tone.Blank) }

        // ── full-width width model ──

        /** 2 columns for Hangul / CJK / Kana / fullwidth forms; otherwise 1. */
        fun weight(ch: Char): Int {
            val c = ch.code
            return if (c in 0x1100..0x11FF || c in 0x3130..0x318F || c in 0xAC00..0xD7A3 ||
                c in 0x2E80..0x9FFF || c in 0xF900..0xFAFF || c in 0xFF00..0xFFEF
            ) 2 else 1
        }

        /** Full-width columns the line occupies. */
        fun width(s: String): Int = s.sumOf { weight(it) }

        /**
         * Keep the END of the text that fits `budget - 2` columns. A
         * char-wise line keeps whole glyphs; otherwise whole words are kept,
         * and a single word too wide on its own keeps its end.
         */
        fun tail(text: String, budget: Int): String {
            if (budget <= 0 || width(text) <= budget) return text
            val room = budget - 2
            if (charWise(text)) {
                val sb = StringBuilder(); var w = 0
                for (ch in text.reversed()) {
                    if (w + weight(ch) > room) break
                    sb.append(ch); w += weight(ch)
                }
                return sb.reverse().toString().trim()
            }
            val words = text.split(' ').filter { it.isNotEmpty() }
            val kept = ArrayDeque<String>(); var w = 0
            for (wd in words.asReversed()) {
                val need = width(wd) + if (kept.isEmpty()) 0 else 1
                if (w + need <= room) { kept.addFirst(wd); w += need } else {
                    if (kept.isEmpty()) {
                        // The word's end that fits room columns, at least one glyph.
                        var cut = wd.length - 1
                        while (cut > 0 && width(wd.substring(cut - 1)) <= room) cut--
                        kept.addFirst(wd.substring(cut))
                    }
                    break
                }
            }
            return kept.joinToString(" ")
        }

        /**
         * Char-wise (break anywhere) path when the text has Kana/CJK glyphs
         * and fewer than one space per 8 characters; otherwise word-wise.
         * Shared by [tail] and [wrap] so both break the same way.
         */
        private fun charWise(s: String): Boolean {
            val cjk = s.count { it.isCjkOrKana() }
            return if (cjk > 0) s.count { it == ' ' } * 8 < s.length else false
        }

        /**
         * Wraps [text] to lines of at most [budget] columns. The char-wise
         * path breaks at any glyph; the word path packs whole words, and a
         * single word wider than the budget is force-split.
         */
        fun wrap(text: String, budget: Int): List<String> {
            if (budget <= 0 || width(text) <= budget) return listOf(text)
            val lines = mutableListOf<String>()
            if (charWise(text)) {
                val sb = StringBuilder(); var w = 0
                for (ch in text) {
                    val cw = weight(ch)
                    if (w + cw > budget && sb.isNotEmpty()) { lines += sb.toString().trim(); sb.clear(); w = 0 }
                    sb.append(ch); w += cw
                }
                if (sb.isNotBlank()) lines += sb.toString().trim()
                return lines
            }
            var cur = StringBuilder(); var w = 0
            for (wd in text.split(' ').filter { it.isNotEmpty() }) {
                var piece = wd
                while (width(piece) > budget) {                   // force-break an over-wide word
                    if (cur.isNotEmpty()) { lines += cur.toString(); cur = StringBuilder(); w = 0 }
                    var cut = 0
                    var cw = 0
                    while (cut < piece.length && weight(piece[cut]) + cw <= budget) { cw += weight(piece[cut]); cut++ }
                    lines += piece.substring(0, maxOf(1, cut)); piece = piece.substring(maxOf(1, cut))
                }
                val pw = width(piece)
                val need = if (cur.isEmpty()) pw else w + 1 + pw
                if (need > budget && cur.isNotEmpty()) { lines += cur.toString(); cur = StringBuilder(); w = 0 }
                if (cur.isNotEmpty()) { cur.append(' '); w++ }
                cur.append(piece); w += pw
            }
            if (cur.isNotEmpty()) lines += cur.toString()
            return lines
        }

        private fun Char.isCjkOrKana(): Boolean {
            val c = code
            return c in 0x3040..0x30FF || c in 0x4E00..0x9FFF
        }
    }
}
