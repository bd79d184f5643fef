package com.qualerix.livetranslate

import kotlin.math.max

/**
 * Incrementally groups Soniox token deltas into chat-ish sentence bubbles.
 *
 * Holds the non-final "open" sentence for live display and **closes** segments
 * for the history list. In translating mode each closed segment holds the source
 * text plus its final translation. Final translation tokens that arrive after a
 * sentence closed, while no new source is pending, are appended to the latest
 * closed sentence until it is marked translated.
 *
 * **No timer-based closing.** Segments close on:
 * - `<end>` token from Soniox (truthful endpoint when the API sends it), or
 * - punctuation (sentence-final `.?!。？！` or clause-final `,;:，、；：` after 20+ words), or
 * - speaker change (when [splitOnSpeaker] is true)
 *
 * Each segment carries the majority-vote language tag and the majority-vote
 * speaker of its source tokens.
 */
class SonioxSegmenter(
    /** When true, segments close on the translation's final tokens. */
    private val translating: Boolean = true,
    /** When true, segments split on speaker changes. */
    private val splitOnSpeaker: Boolean = false,
    /** Called whenever a sentence closes. */
    private val onClosed: (ClosedSentence) -> Unit = {},
) {
    val closed = ArrayList<ClosedSentence>()

    /** The live bubble: final source, non-final source and (translating) translation. */
    var open: OpenSentence = OpenSentence()
        private set

    /** Observable revision — bumped whenever [open] or [closed] changes. */
    var rev: Int = 0
        private set

    // debug counters
    var endpoints: Int = 0
        private set
    var finalTranslationTokens: Int = 0
        private set
    var nonFinalTranslationTokens: Int = 0
        private set
    var hiddenTokens: Int = 0
        private set

    private var nextId = 1
    private val segSrc = ArrayList<SonioxToken>() // accumulates final source tokens of current segment
    private val segTgt = ArrayList<SonioxToken>() // accumulates final translation tokens of current segment
    private var nfSrc: List<SonioxToken> = emptyList() // latest non-final source hypothesis
    private var nfTgt: List<SonioxToken> = emptyList() // latest non-final translation hypothesis
    // kind of the last final token in the segment: 'S' source, 'T' translation
    private var lastFinalKind: Char? = null
    // an endpoint was seen; the segment closes once the translation is ready
    private var endpointPending = false
    // most recently closed sentence; late translation tokens attach to it
    private var lastClosed: ClosedSentence? = null

    fun bump() { rev++ }

    /**
     * Apply one response's tokens. Final tokens accumulate into closed segments;
     * non-final tokens form the volatile [open] display.
     *
     * Segments close at sentence boundaries (punctuation), speaker changes, or
     * on Soniox's `<end>` endpoint token — never on a timer.
     */
    @Synchronized fun onTokens(tokens: List<SonioxToken>) {
        val newNfSrc = mutableListOf<SonioxToken>()
        val newNfTgt = mutableListOf<SonioxToken>()
        var endpoint = false

        // `<end>` must be tested before LANG_MARKER, which also matches it and would drop it
        // without setting the endpoint flag.
        for (t in tokens) {
            // `<end>` is the endpoint-detection marker, not content.
            if (t.text == "<end>") {
                endpoints++
                endpoint = true
                continue
            }
            // Language markers (`<spanish>`, …) would pollute the source text.
            if (LANG_MARKER.matches(t.text)) continue
            // Tokens with status "none" are hidden while translating.
            if (translating && t.status == "none") {
                if (t.isFinal) hiddenTokens++
                continue
            }

            if (t.isFinal) {
                if (t.isTranslation) {
                    finalTranslationTokens++
                    if (lastClosed != null && segSrc.isEmpty() && nfSrc.isEmpty()
                        && newNfSrc.isEmpty()
                    ) {
                        // Translation catching up after the sentence closed with no new
                        // source pending: attach to the previous bubble.
                        if (!lastClosed!!.translated) lastClosed!!.tgt = (lastClosed!!.tgt + t.text).trim()
                    } else {
                        segTgt.add(t)
                        lastFinalKind = 'T'
                    }
                } else {
                    // Speaker change: close the segment at the boundary (if enabled and a
                    // different speaker starts). This split happens regardless of punctuation;
                    // in translating mode it waits until the translation has caught up.
                    val lastSpk = segSrc.lastOrNull()?.speaker.orEmpty()
                    // Tokens with an empty speaker, or an empty segment, never trigger a split.
                    if (splitOnSpeaker && t.speaker.isNotEmpty() && lastSpk.isNotEmpty()
                        && t.speaker != lastSpk
                    ) {
                        // In translating mode the close waits for a final translation token. The
                        // flag is checked at the boundary decision below, and this token still
                        // joins the current segment.
                        if (translating && lastFinalKind != 'T') {
                            endpointPending = true
                        } else {
                            closeSegment()
                        }
                    }
                    // After an immediate close this token opens the next segment.
                    segSrc.add(t)
                    lastFinalKind = 'S'
                }
            } else if (t.isTranslation) {
                nonFinalTranslationTokens++
                newNfTgt.add(t)
            } else {
                newNfSrc.add(t)
            }
        }

        // REPLACE (not append) the non-final hypothesis — non-final tokens are
        // rebuilt from scratch each response.
        nfSrc = newNfSrc
        nfTgt = newNfTgt

        // Push the live bubble.
        val nextOpen = OpenSentence(
            join(segSrc),
            join(nfSrc),
            listOf(join(segTgt), join(nfTgt)).filter { it.isNotEmpty() }.joinToString(" "),
        )
        if (nextOpen != open) { open = nextOpen; bump() }

        // --- Boundary decision ---
        // The segment should close when its final source ends a sentence, or ends
        // a clause once it has 20+ words, or when Soniox sent <end> (endpoint
        // detection). Either way it only closes once the translation is ready.
        val words = open.src.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val lastWord = words.lastOrNull().orEmpty()
        val sentenceEnd = isSentenceEnd(lastWord)
        // Words come from final source only, so non-final text never causes a close. A trailing
        // comma closes only at 20 or more words, for example the 20th word "then,".
        val clauseEnd = words.size >= 20 && isClauseEnd(lastWord)

        val shouldClose: Boolean = when {
            sentenceEnd -> true
            clauseEnd -> true
            else -> false
        }
        // An endpoint with no final source is ignored. Once set, endpointPending persists across
        // responses until a close or resetOpen clears it.
        if (endpoint && segSrc.isNotEmpty()) {
            endpointPending = true
        }

        // When the segment should close, check whether the translation is ready —
        // in translating mode, the last thing we saw is a final translation token
        // so the translation stream has caught up to the source.
        val translationReady = if (translating) lastFinalKind == 'T' else segSrc.isNotEmpty()
        // When not translating, any final source is ready. When translating, the last final token
        // in the segment must be a translation.
        val willClose = (shouldClose || endpointPending) && translationReady
        if (willClose) {
            closeSegment()
        }
    }

    /** Close the current segment (if any). Call when audio stops / stream ends. */
    @Synchronized fun flush() {
        // A segment holding only translation tokens takes the source-empty path and attaches them
        // to the last closed sentence.
        if (segSrc.isNotEmpty() || segTgt.isNotEmpty()) {
            closeSegment()
        }
    }

    /**
     * Close the current segment and report it via [onClosed]. If the segment has
     * no source text, its translation tokens (if any) are appended to the last
     * closed sentence instead of creating a sentence without source.
     */
    private fun closeSegment() {
        val src = join(segSrc)
        if (src.isEmpty()) {
            // Source-empty close — the segTgt (if any) belongs to the PREVIOUS
            // bubble's trailing translation.
            val last = lastClosed
            if (last != null && segTgt.isNotEmpty() && !last.translated) {
                // The joined text is trimmed, so a space is needed between the old and new parts.
                last.tgt = (last.tgt + " " + join(segTgt)).trim()
            }
            segTgt.clear()
            bump()
            return
        }
        val tgt = join(segTgt)

        val sentence = ClosedSentence(
            id = nextId++,
            src = src,
            tgt = tgt,
            srcLang = majorityLanguage(segSrc),
            speaker = majoritySpeaker(segSrc),
        )
        closed.add(sentence)
        // Only the newest 50 are kept. A dropped entry gets null and an empty list from
        // refineInputs, because indexOf no longer finds it.
        if (closed.size > MAX_CLOSED) closed.removeAt(0)
        lastClosed = sentence

        segSrc.clear()
        segTgt.clear()
        lastFinalKind = null
        endpointPending = false
        // Start the next bubble with any non-final tokens that arrived in the
        // same response (they belong to the NEXT segment, not the closed one).
        open = OpenSentence(
            "",
            join(nfSrc),
            join(nfTgt),
        )
        bump()
        // Callbacks run synchronously — they must be cheap.
        onClosed(sentence)
    }

    /**
     * Apply a refined translation to [entry] (and [prevText] to [prev], if given).
     * Marks [entry] as translated and locks [prev], whose text becomes context.
     */
    @Synchronized fun applyRefine(
        entry: ClosedSentence,
        prev: ClosedSentence?,
        current: String,
        prevText: String,
    ) {
        val before = entry.tgt
        // sameText ignores case, punctuation and spacing, so "Hello." versus "hello" is not a
        // revision. An empty current never overwrites, and a first translation is not marked
        // revised.
        if (current.isNotEmpty() && (before.isEmpty() || !sameText(current, before))) {
            entry.tgt = current
            if (before.isNotEmpty()) entry.revised = true
        }
        entry.translated = true
        if (prev != null) {
            if (prevText.isNotEmpty() && !sameText(prevText, prev.tgt)) {
                prev.tgt = prevText
                prev.revised = true
            }
            // Locking keeps refineInputs from offering this sentence as prev again. From then on
            // it can only appear as context.
            prev.locked = true  // its source is context now, can't re-window it
        }
        bump()
    }

    /**
     * The refine inputs for [entry]: the previous sentence if it is not locked yet,
     * and up to [CONTEXT_SENTENCES] sentences of context before those.
     */
    @Synchronized fun refineInputs(entry: ClosedSentence): Pair<ClosedSentence?, List<ClosedSentence>> {
        val i = closed.indexOf(entry)
        if (i < 0) return null to emptyList()
        // Example: i=5 with closed[4] unlocked gives prev=closed[4] and ctx=closed[2..3]. With
        // closed[4] locked, prev is null and ctx is closed[3..4].
        val prev = if (i > 0 && closed[i - 1].let { !it.locked }) closed[i - 1] else null
        val ctxEnd = if (prev != null) i - 1 else i
        // The list is copied so that later removeAt on closed cannot invalidate the returned view.
        val ctx = closed.subList(max(0, ctxEnd - CONTEXT_SENTENCES), ctxEnd).toList()
        return prev to ctx
    }

    /** Manual pause: drop the in-flight (partial) segment without closing it. */
    @Synchronized fun resetOpen() {
        segSrc.clear(); segTgt.clear()
        nfSrc = emptyList(); nfTgt = emptyList()
        lastFinalKind = null
        endpointPending = false
        // Clearing lastClosed stops late translation tokens after a pause from attaching to a
        // sentence spoken before it.
        lastClosed = null
        if (open != OpenSentence()) { open = OpenSentence(); bump() }
    }

    /** Mark an already-closed sentence as translated. */
    @Synchronized fun markTranslated(entry: ClosedSentence) { entry.translated = true }

    companion object {
        const val CONTEXT_SENTENCES = 2
        const val MAX_CLOSED = 50

        private val LANG_MARKER = Regex("^<[a-z_]+>$", RegexOption.IGNORE_CASE)
        private val ABBREVIATIONS = setOf(
            "mr", "mrs", "ms", "dr", "prof", "st", "vs", "etc",
            "eg", "ie", "jr", "sr", "no",
        )
        // Closing quotes/brackets trail the punctuation: She said "yes." → must close
        private const val TRAILING_CLOSERS = "[\"'”’)\\]]*$"

        /** Concatenated token text, trimmed. Token text is self-describing
         * (word-initial space marker; punctuation attaches without a space). */
        fun join(tokens: List<SonioxToken>): String =
            tokens.joinToString("") { it.text }.trim()

        /** The language that appears most often in [tokens] (by count).
         * Tokens without a language are ignored. */
        fun majorityLanguage(tokens: List<SonioxToken>): String {
            val counts = mutableMapOf<String, Int>()
            for (t in tokens) {
                if (t.language.isNotEmpty()) {
                    counts[t.language] = (counts[t.language] ?: 0) + 1
                }
            }
            // mutableMapOf keeps insertion order and maxByOrNull returns the first maximum, so on
            // a tie the value seen earliest wins. With no tagged tokens the result is "".
            return counts.entries.maxByOrNull { it.value }?.key ?: ""
        }

        /** The speaker id that appears most often in [tokens] (by count).
         * Tokens without a speaker are ignored. */
        fun majoritySpeaker(tokens: List<SonioxToken>): String {
            val counts = mutableMapOf<String, Int>()
            for (t in tokens) {
                if (t.speaker.isNotEmpty()) {
                    counts[t.speaker] = (counts[t.speaker] ?: 0) + 1
                }
            }
            return counts.entries.maxByOrNull { it.value }?.key ?: ""
        }

        /**
         * Keeps only Unicode letters and digits, for example "Hello," becomes "hello".
         */
        fun normWord(word: String): String =
            word.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "")

        /** Does [word] (the last word of the segment) end a sentence? */
        fun isSentenceEnd(word: String): Boolean {
            if (Regex("[?!。？！]$TRAILING_CLOSERS").containsMatchIn(word)) return true
            if (!Regex("\\.$TRAILING_CLOSERS").containsMatchIn(word)) return false
            // normWord strips the dot and case, so "Dr." becomes "dr" and "e.g." becomes "eg".
            // Both count as abbreviations.
            if (normWord(word) in ABBREVIATIONS) return false
            if (Regex("^(?:[a-z]\\.){2,}$", RegexOption.IGNORE_CASE).matches(word)) return false // U.S.
            // Only one or two digits count as a list number, so "2024." still ends a sentence.
            if (Regex("^\\d{1,2}\\.$").matches(word)) return false // list numbers like "3."
            return true
        }

        /** Does [word] end a clause (comma / semicolon / colon)? */
        fun isClauseEnd(word: String): Boolean =
            Regex("[,;:，、；：]$TRAILING_CLOSERS").containsMatchIn(word)

        fun sameText(a: String, b: String) = normWord(a) == normWord(b)
    }
}
