/*
 * Feeds streamed tokens into a SonioxSegmenter and, when it closes a sentence, hands that sentence
 * to the Refiner on one background thread, writing the result back through the segmenter. Visible
 * changes are detected by comparing segmenter.rev before and after each mutating call, so onChange
 * fires only on real changes. snapshot and records read the segmenter while holding its monitor.
 * pendingRefines limits how much refine work can be outstanding, and close shuts the thread pool
 * down.
 */
package com.qualerix.livetranslate

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * 字幕管线：封装 [SonioxSegmenter]，并把关句交给 [refiner] 做后处理。
 *
 * 每个关句由单线程池串行后处理；积压达 [MAX_PENDING] 时直接以原译文定稿。
 */
class CaptionPipeline(
    /** 本次是否启用翻译。 */
    val translating: Boolean,
    /** 目标语言。 */
    val target: String,
    splitOnSpeaker: Boolean = false,
    /** 可见内容（流入 / 后处理结果）变化时调用。 */
    private val onChange: () -> Unit,
) {
    /** 分句器；关句时回调 [onClosed]。 */
    val segmenter: SonioxSegmenter =
        SonioxSegmenter(translating, splitOnSpeaker) { onClosed(it) }

    /** 关句后处理器。null：跳过后处理。 */
    @Volatile var refiner: Refiner? = null

    /** 场景 / 主题词（传给后处理）。 */
    @Volatile var situation: String = ""

    /**
     * A single thread runs refines one at a time in submission order, so a sentence's refine runs
     * after its predecessor's, which matters because applyRefine may also rewrite prev.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Incremented before submission and decremented in finally, so it counts both queued and
     * running tasks.
     */
    private val pendingRefines = AtomicInteger(0)

    /** 后处理在队或执行中的件数。 */
    val refining: Int get() = pendingRefines.get()

    /** 最近收到 token 的时间戳。 */
    @Volatile var lastTokenAt: Long = 0L; private set
    /** 最近关句的时间戳。 */
    @Volatile var lastClosedAt: Long = 0L; private set

    fun onTokens(tokens: List<SonioxToken>) {
        lastTokenAt = System.currentTimeMillis()
        // Comparing rev before and after the call detects whether anything visible changed.
        val r0 = segmenter.rev
        segmenter.onTokens(tokens)
        // token 全被过滤时 rev 不变，不触发 onChange。
        if (segmenter.rev != r0) onChange()
    }

    /** 仅丢弃未关的部分（不动已关句）。 */
    fun resetOpen() {
        val r0 = segmenter.rev
        segmenter.resetOpen()
        if (segmenter.rev != r0) onChange()
    }

    /** 读取当前字幕快照。 */
    fun snapshot(): CaptionInput {
        // Both the open entry and the closed list are read while the segmenter's monitor is held.
        return synchronized(segmenter) {
            val ent = segmenter.open
            // Example: src "hello" and srcTentative "wor" give "hello wor"; an empty part is
            // dropped rather than leaving a stray space.
            val partial = listOf(ent.src, ent.srcTentative)
                .filter { it.isNotEmpty() }.joinToString(" ")
            // closedCount is the last closed id, or 0 when nothing is closed.
            CaptionInput(
                closed = segmenter.closed.map { CaptionEntry(it.src, it.tgt, it.speaker) },
                openSrc = partial,
                openTgt = ent.tgt,
                closedCount = segmenter.closed.lastOrNull()?.id ?: 0,
            )
        }
    }

    /** 已关句记录（不含流入）。 */
    fun records(): List<Record> = synchronized(segmenter) {
        segmenter.closed.map { Record(it.id, it.closedAt, it.src, it.tgt, it.speaker) }
    }

    private fun onClosed(entry: ClosedSentence) {
        lastClosedAt = System.currentTimeMillis()
        val r = refiner
        if (!translating || r == null) {
            segmenter.markTranslated(entry); return   // 不翻译 / 无后处理器→直接定稿
        }
        // Example: with 2 refines pending, a third closed sentence keeps its draft translation
        // instead of being queued.
        if (pendingRefines.get() >= MAX_PENDING) {
            segmenter.markTranslated(entry); return   // 积压达上限→以原译文定稿
        }
        // Context is captured now, on the calling thread, so the task sees the neighbours as they
        // were at closing time.
        val (prev, ctxEntries) = segmenter.refineInputs(entry)
        pendingRefines.incrementAndGet()
        // The task uses the refiner captured in r, so reassigning refiner later does not affect
        // work already queued.
        executor.execute {
            try {
                refine(r, entry, prev, ctxEntries)
            } catch (e: Exception) {
                // 后处理失败→保留原译文并标为已译。
                segmenter.markTranslated(entry)
            } finally {
                // Runs on the executor thread even after a failure, so the count always drops and
                // the display refreshes.
                pendingRefines.decrementAndGet()
                onChange()
            }
        }
    }

    private fun refine(r: Refiner, entry: ClosedSentence, prev: ClosedSentence?,
                       ctxEntries: List<ClosedSentence>) {
        val res = r.refine(
            RefineRequest(
                src = entry.src,
                draft = entry.tgt,
                prev = prev?.let { it.src to it.tgt },
                context = ctxEntries.map { it.src to it.tgt },
                source = entry.srcLang,
                target = target,
                situation = situation,
            ),
        )
        // Both refined texts are trimmed before being written back.
        segmenter.applyRefine(entry, prev, res.current.trim(), res.prev.trim())
    }

    /** 关闭线程池。[waitMs] > 0 时最多等待该时长让执行中的任务结束。 */
    fun close(waitMs: Long = 0) {
        // shutdown still lets queued tasks run; the result of awaitTermination is ignored.
        executor.shutdown()
        if (waitMs > 0) executor.awaitTermination(waitMs, TimeUnit.MILLISECONDS)
    }

    /** 已关句记录。 */
    data class Record(val id: Int, val at: Long, val src: String, val tgt: String, val speaker: String)

    companion object {
        /** 后处理积压上限；满→以原译文定稿。 */
        const val MAX_PENDING = 2
    }
}
