/*
 * Builds Android views in code from one Context and Palette, and every size passes through dp
 * first. text makes the styled TextView that chip, iconButton and label then adjust. round
 * supplies the rounded backgrounds for button, chip, segmented and card. col and row space their
 * children with an invisible divider drawable instead of child margins, and callers attach the
 * returned views themselves, with lp as a shortcut for params.
 */
package com.qualerix.livetranslate.phone

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Programmatic layout helpers.
 *
 * Views, drawables and controls are built in Kotlin from the palette colours and
 * the bundled fonts. Drawables are GradientDrawables so radii and stroke widths are exact.
 */
class Ui(val ctx: Context, val p: Palette) {

    // Bundled fonts fall back to the system faces if they cannot be loaded.
    private val regular = runCatching { ctx.resources.getFont(R.font.ibm_plex_sans_kr_regular) }
        .getOrDefault(Typeface.DEFAULT)
    private val medium = runCatching { ctx.resources.getFont(R.font.ibm_plex_sans_kr_medium) }
        .getOrDefault(Typeface.DEFAULT)
    private val semibold = runCatching { ctx.resources.getFont(R.font.ibm_plex_sans_kr_semibold) }
        .getOrDefault(Typeface.DEFAULT_BOLD)

    /**
     * Scales by display density, so 16f becomes 32f pixels on a screen with density 2.0.
     */
    fun dp(v: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics
    )

    /**
     * Truncates rather than rounds, so 1.5f at density 1.5 gives 2.25 and becomes 2.
     */
    fun dpi(v: Float): Int = dp(v).toInt()

    fun text(
        s: CharSequence,
        sp: Float,
        color: Int,
        weight: Int = 400,
        lines: Int = 0,
        spacing: Float = 1.1f,
    ): TextView = TextView(ctx).apply {
        text = s
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        // Thresholds pick one of three faces: 600 and above, including 700, gets semibold, 500 to
        // 599 gets medium, and anything lower gets regular.
        typeface = when {
            weight >= 600 -> semibold
            weight >= 500 -> medium
            else -> regular
        }
        // With no extra spacing added, the multiplier alone sets line height, so the default 1.1
        // makes lines ten percent taller than the font's natural height.
        setLineSpacing(0f, spacing)
        includeFontPadding = false
        // Zero or a negative count leaves the line count unlimited with no ellipsis.
        if (lines > 0) {
            maxLines = lines
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    fun round(color: Int, radius: Float, stroke: Int? = null, strokeW: Float = 1f) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius)
            // The width is clamped to at least one pixel so a thin stroke still draws on
            // low-density screens, and a null stroke leaves the shape unbordered.
            if (stroke != null) setStroke(dp(strokeW).toInt().coerceAtLeast(1), stroke)
        }

    fun col(gap: Float = 0f, pad: Float = 0f): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // This local p shadows the palette property for the rest of the block.
        val p = dpi(pad)
        setPadding(p, p, p, p)
        if (gap > 0) {
            // The empty drawable's height is the vertical gap, and SHOW_DIVIDER_MIDDLE draws it
            // only between children, so no gap appears before the first or after the last.
            dividerDrawable = GradientDrawable().apply { setSize(1, dpi(gap)) }
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        }
    }

    fun row(gap: Float = 0f): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        if (gap > 0) {
            // The same approach works horizontally, with the divider's width as the gap.
            dividerDrawable = GradientDrawable().apply { setSize(dpi(gap), 1) }
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        }
    }

    fun pad(v: View, l: Float, t: Float, r: Float, b: Float) = v.apply {
        setPadding(dpi(l), dpi(t), dpi(r), dpi(b))
    }

    /** Filled button with a centred label. */
    fun button(label: String, primary: Boolean, height: Float = 52f, onClick: () -> Unit): FrameLayout {
        val frame = FrameLayout(ctx).apply {
            background = round(
                color = if (primary) p.accent else p.bg,
                radius = 14f,
                stroke = null,
            )
        }
        frame.addView(
            text(label, 16f, if (primary) p.onAccent else p.text, 600).apply {
                gravity = Gravity.CENTER
            },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
        // This sets a minimum rather than a fixed height, so the frame can still grow if the label
        // wraps.
        frame.minimumHeight = dpi(height)
        frame.isClickable = true
        frame.setOnClickListener { onClick() }
        // The visible label doubles as the accessibility description.
        frame.contentDescription = label
        return frame
    }

    /** A pill chip used in segmented controls. */
    fun chip(label: String, on: Boolean, onClick: () -> Unit): TextView =
        text(
            label, 14f,
            if (on) p.onAccent else p.muted,
            if (on) 600 else 400,
        ).apply {
            gravity = Gravity.CENTER
            // Unselected chips are transparent so the segmented track's fill shows through behind
            // them.
            background = round(if (on) p.accent else Color.TRANSPARENT, 11f)
            setPadding(dpi(8f), dpi(10f), dpi(8f), dpi(10f))
            setOnClickListener { onClick() }
        }

    /**
     * A selected index outside items leaves every chip unhighlighted.
     */
    fun segmented(items: List<String>, selected: Int, onPick: (Int) -> Unit): LinearLayout =
        row(4f).apply {
            background = round(p.bg, 14f)
            setPadding(dpi(4f), dpi(4f), dpi(4f), dpi(4f))
            // Zero width with weight 1 makes the chips share the row equally, so three items each
            // get a third of what remains after the 4dp padding and the two 4dp gaps.
            items.forEachIndexed { i, s ->
                addView(
                    chip(s, i == selected) { onPick(i) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
            }
        }

    /** A round icon button, 36dp by default. */
    fun iconButton(
        glyph: String,
        size: Float = 36f,
        bg: Int = p.surface,
        fg: Int = p.muted,
        desc: String,
        onClick: () -> Unit,
    ): TextView = text(glyph, 15f, fg, 500).apply {
        gravity = Gravity.CENTER
        // Half the size as radius gives a circle when the view is exactly size square, and a wider
        // glyph stretches it into a pill.
        background = round(bg, size / 2)
        contentDescription = desc
        minWidth = dpi(size)
        minHeight = dpi(size)
        setPadding(dpi(10f), 0, dpi(10f), 0)
        setOnClickListener { onClick() }
    }

    fun label(s: String): TextView = text(s, 12f, p.faint, 600).apply {
        letterSpacing = 0.05f
    }

    /** Card container: surface fill, rounded corners, clipped to its outline. */
    fun card(): LinearLayout = col().apply {
        background = round(p.surface, 16f)
        // Clipping to the outline keeps children from drawing past the rounded corners.
        clipToOutline = true
    }

    fun divider(): View = View(ctx).apply { setBackgroundColor(p.line) }

    /**
     * The defaults give full width and wrapped height.
     */
    fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
        LinearLayout.LayoutParams(w, h)
}
