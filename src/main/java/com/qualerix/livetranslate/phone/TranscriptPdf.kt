/*
 * Renders a transcript as a paged A4 PDF. write builds the text paints, then feeds the title, a
 * metadata line and each turn's heading, sentences and translations, in reading order, through one
 * Pages instance. Pages lays out each block with StaticLayout, splits it across pages line by
 * line, and draws the header marks and the footer as pages open and close. Pages keeps the open
 * page and a vertical cursor y, so calls to add must come in reading order, and finishPage must
 * run before the document is written.
 */
package com.qualerix.livetranslate.phone

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Writes [TranscriptStore.Transcript] as an A4 [PdfDocument] set in IBM Plex Sans KR.
 */
object TranscriptPdf {
    /**
     * 595 by 842 points is A4 at 72 points per inch.
     */
    private const val WIDTH = 595
    private const val HEIGHT = 842
    private const val MARGIN = 50
    /**
     * 595 − 2·50 leaves 495 points of line width.
     */
    private const val CONTENT_WIDTH = WIDTH - MARGIN * 2
    /**
     * Body lines never extend below this, which keeps them clear of the footer rule at 799 and the
     * page number at 816.
     */
    private const val BODY_BOTTOM = 782

    private val ink = Color.rgb(27, 46, 42)
    private val muted = Color.rgb(68, 93, 86)
    private val accent = Color.rgb(18, 102, 86)
    private val ruleColor = Color.rgb(189, 215, 207)

    /** Renders [tr] into [file], replacing any existing content. */
    @Throws(IOException::class)
    fun write(context: Context, tr: TranscriptStore.Transcript, file: File) {
        val regular = context.resources.getFont(R.font.ibm_plex_sans_kr_regular)
        val semibold = context.resources.getFont(R.font.ibm_plex_sans_kr_semibold)
        val title = tr.title.ifBlank { "전사" }
        val titleStyle = paint(26f, ink, semibold)
        val metaStyle = paint(10f, muted, regular)
        val body = paint(11.5f, ink, regular)
        val translation = paint(11f, muted, regular)
        val speaker = paint(11f, accent, semibold)
        val footer = paint(9f, muted, regular)

        val document = PdfDocument()
        val writer = Pages(document, title, footer)
        try {
            writer.add(title, titleStyle, keepBelow = 26)
            val meta = buildString {
                // Trailing spaces and · separators are stripped so the appended " · " never
                // follows another separator.
                append(tr.exportMetadata().trimEnd(' ', '·'))
                // The duration is added only when ended is later than started; an equal or
                // reversed span omits it.
                if (tr.ended > tr.started) {
                    append(" · ")
                    append(TranscriptStore.duration(tr.ended - tr.started))
                }
            }
            writer.add(meta, metaStyle, before = 6, keepBelow = 28)

            for (turn in TranscriptExport.turns(tr)) {
                val heading = turn.heading
                if (heading != null) {
                    // Time is measured from the turn's first sentence and clamped to 0 if that
                    // sentence predates the start.
                    val elapsed = (turn.sentences.first().t - tr.started).coerceAtLeast(0L)
                    writer.add("$heading   ·   ${timeLabel(elapsed)}", speaker,
                        before = 19, keepBelow = 24)
                }
                turn.sentences.forEachIndexed { index, sentence ->
                    val gap = when {
                        index > 0 -> 8
                        heading != null -> 3
                        else -> 18
                    }
                    writer.add(sentence.src, body, before = gap)
                    if (sentence.tgt.isNotBlank() && sentence.tgt != sentence.src) {
                        // A translation identical to its source is not repeated; one without a
                        // source is set as plain body text.
                        val indented = sentence.src.isNotBlank()
                        writer.add(sentence.tgt, if (indented) translation else body,
                            before = if (indented) 3 else gap, indent = indented)
                    }
                }
            }
            // The second finishPage call in finally returns at once when page is already null, so
            // it only closes a page left open by an exception.
            writer.finishPage()
            file.outputStream().use { document.writeTo(it) }
        } finally {
            writer.finishPage()
            document.close()
        }
    }

    private fun paint(size: Float, color: Int, font: Typeface): TextPaint =
        TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply { this.color = color; textSize = size; typeface = font }

    /**
     * For example, 3_725_000 ms gives 3725 s, 62 min and 1 h, so "1:02:05"; 65_000 ms gives
     * "01:05".
     */
    private fun timeLabel(ms: Long): String {
        val seconds = ms / 1_000
        val minutes = seconds / 60
        val hours = minutes / 60
        return if (hours > 0) "%d:%02d:%02d".format(Locale.ROOT, hours, minutes % 60, seconds % 60)
        else "%02d:%02d".format(Locale.ROOT, minutes, seconds % 60)
    }

    private class Pages(private val pdf: PdfDocument, title: String, private val small: TextPaint) {
        private var page: PdfDocument.Page? = null
        private var pageNumber = 0
        private val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ruleColor }
        private val accentRule = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
        /**
         * A multi-line title is joined into one line and cut with an ellipsis to fit the content
         * width in the footer paint.
         */
        private val runningTitle = TextUtils.ellipsize(
            title.lineSequence().joinToString(" "), small, CONTENT_WIDTH.toFloat(), TextUtils.TruncateAt.END
        ).toString()
        /**
         * top is the first usable y on the current page: 50 on page 1, and 63 below the running
         * header on later pages.
         */
        private var top = MARGIN
        private var y = top

        fun add(
            text: String, paint: TextPaint, before: Int = 0, keepBelow: Int = 0, indent: Boolean = false
        ) {
            // Blank text opens no page and adds no gap.
            if (text.isBlank()) return
            val inset = if (indent) 12 else 0
            val layout = StaticLayout.Builder
                .obtain(text, 0, text.length, paint, CONTENT_WIDTH - inset)
                .setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE)
                .setLineSpacing(2f, 1f)
                .build()
            if (page == null) startPage()
            // With keepBelow the whole block plus that space must fit; otherwise only its first line.
            val firstSlice = if (keepBelow > 0) layout.height + keepBelow else layout.getLineBottom(0)
            // The break happens only if something is already on the page. For example, at y=740
            // with before=19, a 15-point heading plus keepBelow 24 needs 798 > 782, so the heading
            // moves to a new page together with what follows it.
            if (y > top && y + before + firstSlice > BODY_BOTTOM) startPage()
            // The gap is skipped at a page top, so a page never starts with empty space.
            if (y > top) y += before

            // Draws as many lines as fit on the current page, then continues on a new one.
            var line = 0
            while (line < layout.lineCount) {
                val top = layout.getLineTop(line)
                // This local top shadows the field, so this.top is the page's top. A new page
                // opens only if the next line would cross BODY_BOTTOM and the page already holds
                // text.
                if (y + layout.getLineBottom(line) - top > BODY_BOTTOM && y > this.top) startPage()
                var end = line + 1
                // The slice keeps growing while each further line, measured from the slice's top,
                // still ends by BODY_BOTTOM.
                while (end < layout.lineCount &&
                    y + layout.getLineBottom(end) - top <= BODY_BOTTOM
                ) end++
                val bottom = layout.getLineBottom(end - 1)
                val height = bottom - top
                val canvas = checkNotNull(page).canvas
                // An indented translation gets a 2-point bar at the left margin that spans the
                // slice.
                if (indent) canvas.drawRect(MARGIN.toFloat(), y + 1f, MARGIN + 2f, y + height - 1f, rule)
                canvas.save()
                // Clipping limits drawing to the slice's lines, and the translation puts line
                // `line` at y.
                canvas.clipRect((MARGIN + inset).toFloat(), y.toFloat(), (WIDTH - MARGIN).toFloat(), (y + height).toFloat())
                canvas.translate((MARGIN + inset).toFloat(), (y - top).toFloat())
                layout.draw(canvas)
                canvas.restore()
                y += height
                line = end
            }
        }

        private fun startPage() {
            finishPage()
            pageNumber++
            val newPage = pdf.startPage(PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, pageNumber).create())
            page = newPage
            if (pageNumber == 1) {
                // Page 1 gets only a short accent bar. Later pages get the running title and a
                // full-width rule, and their body starts at 63.
                newPage.canvas.drawRect(MARGIN.toFloat(), 38f, MARGIN + 34f, 40f, accentRule)
                top = MARGIN
            } else {
                newPage.canvas.drawText(runningTitle, MARGIN.toFloat(), 43f, small)
                newPage.canvas.drawRect(MARGIN.toFloat(), 51f, (WIDTH - MARGIN).toFloat(), 52f, rule)
                top = 63
            }
            y = top
        }

        /**
         * Draws the footer rule and the right-aligned page number, then hands the page back to the
         * document.
         */
        fun finishPage() {
            val current = page ?: return
            val number = pageNumber.toString()
            current.canvas.drawRect(MARGIN.toFloat(), 799f, (WIDTH - MARGIN).toFloat(), 800f, rule)
            current.canvas.drawText(number, WIDTH - MARGIN - small.measureText(number), 816f, small)
            pdf.finishPage(current)
            page = null
        }
    }
}
