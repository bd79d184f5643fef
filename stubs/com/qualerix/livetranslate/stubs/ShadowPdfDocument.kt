/*
 * Stand-in for the host's PDF renderer: Robolectric has no PdfDocument (its native handle stays 0).
 * This shadow, registered in robolectric.properties, hands out pages whose canvas records the text
 * drawn on it, and writeTo writes a plain PDF with one page per finished page holding that text.
 */
package com.qualerix.livetranslate.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Sheet(val width: Int, val height: Int, val texts: List<String>)

    /** A canvas that keeps every text run drawn on it, in order. */
    class RecordingCanvas : Canvas() {
        val texts = mutableListOf<String>()
        // Layout.draw only draws the lines inside the clip; the page keeps no clip of its own.
        override fun getClipBounds(bounds: Rect): Boolean { bounds.set(0, 0, Int.MAX_VALUE / 2, Int.MAX_VALUE / 2); return true }
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
            texts += text.substring(start, end)
        }
        override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
            texts += text.subSequence(start, end).toString()
        }
        override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) {
            texts += String(text, index, count)
        }
        override fun drawTextRun(
            text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int,
            x: Float, y: Float, isRtl: Boolean, paint: Paint,
        ) { texts += text.subSequence(start, end).toString() }
        override fun drawTextRun(
            text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int,
            x: Float, y: Float, isRtl: Boolean, paint: Paint,
        ) { texts += String(text, index, count) }
    }

    private val sheets = mutableListOf<Sheet>()
    private var closed = false

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // Unlike Android's PdfDocument, which throws IllegalStateException while the previous page
        // is unfinished, this stub starts a new page regardless.
        check(!closed) { "document is closed!" }
        val ctor = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        ctor.isAccessible = true
        return ctor.newInstance(RecordingCanvas(), info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        // Unlike Android, where finishPage rejects a page that is not the current one or is
        // already finished, this stub records any page passed in, again each time it is passed.
        val canvas = page.canvas as RecordingCanvas
        sheets += Sheet(page.info.pageWidth, page.info.pageHeight, canvas.texts.toList())
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        val objects = mutableListOf<String>()
        val pageIds = sheets.indices.map { 3 + it * 2 }
        objects += "<< /Type /Catalog /Pages 2 0 R >>"
        objects += "<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${sheets.size} >>"
        for ((i, s) in sheets.withIndex()) {
            val content = StringBuilder()
            s.texts.forEachIndexed { line, t ->
                val esc = t.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                content.append("BT /F1 10 Tf 40 ${s.height - 40 - line * 12} Td ($esc) Tj ET\n")
            }
            val bytes = content.toString().toByteArray()
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${s.width} ${s.height}] " +
                "/Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> " +
                "/Contents ${pageIds[i] + 1} 0 R >>"
            objects += "<< /Length ${bytes.size} >>\nstream\n${content}endstream"
        }
        val body = java.io.ByteArrayOutputStream()
        body.write("%PDF-1.4\n".toByteArray())
        val offsets = mutableListOf<Int>()
        objects.forEachIndexed { i, o ->
            offsets += body.size()
            body.write("${i + 1} 0 obj\n$o\nendobj\n".toByteArray())
        }
        val xref = body.size()
        val tail = StringBuilder("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { tail.append("%010d 00000 n \n".format(it)) }
        tail.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        body.write(tail.toString().toByteArray())
        out.write(body.toByteArray())
    }

    @Implementation
    fun close() { closed = true }
}
