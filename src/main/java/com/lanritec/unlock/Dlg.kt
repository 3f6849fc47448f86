/*
 * Builds every app dialog on one pattern and follows it the same way each time. A public entry
 * point stacks a rounded panel from `panel`, a title and body views. It then hands `footer` or its
 * row click handlers a lambda that reads a `lateinit` dialog variable. Only after that does `show`
 * create the dialog and assign it. Colours come from `Theme.active` on each helper call, and sizes
 * are converted from dp with the context's display density.
 */
package com.lanritec.unlock

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

/**
 * Themed UI primitives for LanriTec.
 *
 * Everything here is themed via Theme.
 *
 * Every dialog dismisses itself BEFORE invoking a button callback.
 */
object Dlg {

    /**
     * One option row for `themePick`. `key` is the only value passed back to `onPick`. `name` and
     * `sub` are shown, `color` fills the dot, and `active` adds a check mark.
     */
    data class Swatch(
        val key: String,
        val name: String,
        val color: Int,
        val active: Boolean,
        val sub: String? = null   // optional second line
    )

    private fun medium() = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /**
     * Truncates toward zero. For example, 20dp at density 2.75 gives 55.0, so 55 px, and 1dp at
     * the same density gives 2.75, so 2 px.
     */
    private fun dpi(ctx: Context, v: Float): Int =
        (v * ctx.resources.displayMetrics.density).toInt()

    private fun dpf(ctx: Context, v: Float): Float =
        v * ctx.resources.displayMetrics.density

    private fun pal(ctx: Context) = Theme.active(ctx)

    /**
     * Keeps the RGB bits and replaces the alpha byte. For example, withAlpha(0xFF3366CC, 68) gives
     * 0x443366CC.
     */
    private fun withAlpha(c: Int, a: Int) = (c and 0x00FFFFFF) or (a shl 24)

    /**
     * The panel has no horizontal padding, so full-width dividers reach both edges. Each child
     * view therefore supplies its own 20–24dp side insets.
     */
    private fun panel(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        val p = pal(ctx)
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = dpf(ctx, 20f)
            setColor(p.panel)
            setStroke(dpi(ctx, 1f), p.stroke)
        }
        setPadding(0, dpi(ctx, 20f), 0, dpi(ctx, 8f))
    }

    private fun titleView(ctx: Context, t: String, hasSub: Boolean) = TextView(ctx).apply {
        text = t
        setTextColor(pal(ctx).accent)
        textSize = 16.5f
        typeface = medium()
        letterSpacing = 0.01f
        // The bottom gap is only 3dp when a subtitle follows, so the two lines read as a pair.
        // Without a subtitle it is 12dp.
        setPadding(dpi(ctx, 24f), 0, dpi(ctx, 20f), dpi(ctx, if (hasSub) 3f else 12f))
    }

    private fun subView(ctx: Context, s: String) = TextView(ctx).apply {
        text = s
        setTextColor(pal(ctx).dim)
        textSize = 12.5f
        setPadding(dpi(ctx, 24f), 0, dpi(ctx, 20f), dpi(ctx, 12f))
        setLineSpacing(0f, 1.1f)
    }

    private fun divider(ctx: Context, inset: Boolean) = View(ctx).apply {
        // Uses a faint black hairline on light palettes and a faint white one on dark palettes.
        setBackgroundColor(if (pal(ctx).light) 0x14000000 else 0x12FFFFFF)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dpi(ctx, 1f)).apply {
            // Inset dividers line up with the 24dp/20dp text padding of rows. Non-inset dividers
            // span the panel to separate the body from the footer.
            if (inset) {
                leftMargin = dpi(ctx, 24f)
                rightMargin = dpi(ctx, 20f)
            }
        }
    }

    /** Render a row label such that any text after a newline is dimmed and small. */
    private fun rowText(ctx: Context, label: String): CharSequence {
        // Only the first newline splits the label. For "Wi-Fi\nConnected", nl is 5, so characters
        // 6 to 15 get both spans and any later newline stays inside the dimmed part.
        val nl = label.indexOf('\n')
        if (nl < 0) return label
        val s = SpannableString(label)
        s.setSpan(RelativeSizeSpan(0.8f), nl + 1, label.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        s.setSpan(
            ForegroundColorSpan(pal(ctx).dim), nl + 1, label.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        return s
    }

    private fun row(ctx: Context, text: CharSequence, onClick: () -> Unit): TextView {
        val ripple = TypedValue()
        // Resolves the theme's selectable-item background to a drawable resource id, so rows show
        // the platform press highlight.
        ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
        return TextView(ctx).apply {
            setText(text)
            setTextColor(pal(ctx).ink)
            textSize = 15f
            setPadding(dpi(ctx, 24f), dpi(ctx, 14f), dpi(ctx, 20f), dpi(ctx, 14f))
            setLineSpacing(0f, 1.1f)
            isClickable = true
            isFocusable = true
            setBackgroundResource(ripple.resourceId)
            setOnClickListener { onClick() }
        }
    }

    private fun primaryBtn(ctx: Context, label: String, onClick: () -> Unit) = TextView(ctx).apply {
        val p = pal(ctx)
        text = label
        setTextColor(p.onAccent)
        textSize = 14f
        typeface = medium()
        gravity = Gravity.CENTER
        setPadding(dpi(ctx, 20f), dpi(ctx, 10f), dpi(ctx, 20f), dpi(ctx, 10f))
        background = GradientDrawable().apply {
            cornerRadius = dpf(ctx, 24f)
            setColor(p.accent)
        }
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    private fun ghostBtn(ctx: Context, label: String, onClick: () -> Unit) = TextView(ctx).apply {
        val p = pal(ctx)
        text = label
        setTextColor(p.accent)
        textSize = 14f
        typeface = medium()
        gravity = Gravity.CENTER
        setPadding(dpi(ctx, 18f), dpi(ctx, 10f), dpi(ctx, 18f), dpi(ctx, 10f))
        background = GradientDrawable().apply {
            cornerRadius = dpf(ctx, 24f)
            setColor(Color.TRANSPARENT)
            // Alpha 68 of 255 gives the outline roughly a quarter of the accent's opacity, so the
            // ghost button looks lighter than the filled primary button.
            setStroke(dpi(ctx, 1f), withAlpha(p.accent, 68))
        }
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    private fun show(ctx: Context, panel: View): AlertDialog {
        // The 14dp side padding keeps the panel off the window edges. The transparent window
        // background stops the default dialog frame from showing behind the panel's rounded
        // corners.
        val wrap = FrameLayout(ctx).apply {
            setPadding(dpi(ctx, 14f), 0, dpi(ctx, 14f), 0)
            addView(panel)
        }
        return AlertDialog.Builder(ctx)
            .setView(wrap)
            .create()
            .apply {
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                show()
            }
    }

    /**
     * `dlg` is a lambda rather than a dialog because callers build the footer before `show`
     * returns. It is only read when a button is clicked, by which time the caller's `lateinit`
     * variable is assigned.
     */
    private fun footer(
        ctx: Context, dlg: () -> AlertDialog,
        buttons: List<Triple<String, Boolean, () -> Unit>>
    ) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        // Buttons are added in list order and packed to the right. The last entry therefore sits
        // rightmost, which is why callers put the primary action last.
        gravity = Gravity.END
        setPadding(dpi(ctx, 16f), dpi(ctx, 12f), dpi(ctx, 16f), dpi(ctx, 6f))
        buttons.forEachIndexed { i, (label, primary, cb) ->
            val b = if (primary) primaryBtn(ctx, label) { dlg().dismiss(); cb() }
                    else ghostBtn(ctx, label) { dlg().dismiss(); cb() }
            addView(b, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                if (i > 0) leftMargin = dpi(ctx, 8f)
            })
        }
    }

    /** Capped scroll region for long bodies. */
    private fun scrollBody(ctx: Context, message: CharSequence): View {
        val tv = TextView(ctx).apply {
            text = message
            setTextColor(pal(ctx).ink)
            textSize = 14.5f
            setPadding(dpi(ctx, 24f), 0, dpi(ctx, 20f), dpi(ctx, 6f))
            setLineSpacing(0f, 1.2f)
            setTextIsSelectable(true)
        }
        // For example, a 2400 px tall display gives a cap of 1440 px. AT_MOST replaces the
        // parent's height spec, so short text measures smaller and long text scrolls inside the
        // cap.
        val cap = (ctx.resources.displayMetrics.heightPixels * 0.6f).toInt()
        return object : ScrollView(ctx) {
            override fun onMeasure(ws: Int, hs: Int) =
                super.onMeasure(ws, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST))
        }.apply { addView(tv) }
    }

    /** Rich action list: optional two-line rows (head + dim sub). */
    fun menu(
        ctx: Context, title: String,
        items: List<Pair<String, () -> Unit>>,
        subtitle: String? = null
    ) {
        val p = panel(ctx)
        p.addView(titleView(ctx, title, subtitle != null))
        subtitle?.let { p.addView(subView(ctx, it)) }
        // The click lambdas capture this variable before it is assigned. They can only run after
        // `show` has returned and `dlg` is set.
        lateinit var dlg: AlertDialog
        // Dividers go only between rows (i > 0), never above the first row or below the last.
        items.forEachIndexed { i, (label, cb) ->
            if (i > 0) p.addView(divider(ctx, true))
            p.addView(row(ctx, rowText(ctx, label)) { dlg.dismiss(); cb() })
        }
        dlg = show(ctx, p)
    }

    /** Two-button confirmation (negative left, positive right). */
    fun confirm(
        ctx: Context, title: String, message: CharSequence,
        positiveLabel: String, onPositive: () -> Unit,
        negativeLabel: String = "Cancel", onNegative: (() -> Unit)? = null
    ) {
        val p = panel(ctx)
        p.addView(titleView(ctx, title, true))
        p.addView(scrollBody(ctx, message), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        p.addView(divider(ctx, false))
        lateinit var dlg: AlertDialog
        // The negative callback is optional. When it is null, the button still dismisses the
        // dialog and does nothing else.
        p.addView(footer(ctx, { dlg }, listOf(
            Triple(negativeLabel, false) { onNegative?.invoke() },
            Triple(positiveLabel, true) { onPositive() }
        )))
        dlg = show(ctx, p)
    }

    /** Scrollable information page with optional extra button + Close. */
    fun info(
        ctx: Context, title: String, message: CharSequence,
        actionLabel: String? = null, onAction: (() -> Unit)? = null,
        okLabel: String = "Close"
    ) {
        val p = panel(ctx)
        p.addView(titleView(ctx, title, true))
        p.addView(scrollBody(ctx, message), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        p.addView(divider(ctx, false))
        lateinit var dlg: AlertDialog
        val btns = mutableListOf<Triple<String, Boolean, () -> Unit>>()
        // The extra action appears only when `actionLabel` is non-null. It sits left of Close, and
        // Close just dismisses.
        if (actionLabel != null) btns.add(Triple(actionLabel, false) { onAction?.invoke() })
        btns.add(Triple(okLabel, true) { })
        p.addView(footer(ctx, { dlg }, btns))
        dlg = show(ctx, p)
    }

    /** Free-form content panel (inputs) — content built by caller. */
    fun form(
        ctx: Context, title: String, content: View,
        positiveLabel: String, onPositive: () -> Unit,
        negativeLabel: String = "Cancel",
        subtitle: String? = null,
        neutralLabel: String? = null, onNeutral: (() -> Unit)? = null
    ) {
        val p = panel(ctx)
        p.addView(titleView(ctx, title, subtitle != null))
        subtitle?.let { p.addView(subView(ctx, it)) }
        // The caller's content gets 20dp side padding here and is added as given. Reading its
        // values is left to `onPositive`.
        val wrap = FrameLayout(ctx).apply {
            setPadding(dpi(ctx, 20f), 0, dpi(ctx, 20f), dpi(ctx, 4f))
            addView(content)
        }
        p.addView(wrap)
        p.addView(divider(ctx, false))
        lateinit var dlg: AlertDialog
        val btns = mutableListOf<Triple<String, Boolean, () -> Unit>>()
        // Footer order is neutral, then negative, then positive, so positive ends up rightmost.
        // The negative button only dismisses.
        if (neutralLabel != null) btns.add(Triple(neutralLabel, false) { onNeutral?.invoke() })
        btns.add(Triple(negativeLabel, false) { })
        btns.add(Triple(positiveLabel, true) { onPositive() })
        p.addView(footer(ctx, { dlg }, btns))
        dlg = show(ctx, p)
    }

    /** Theme picker with color swatch bullets; tap = dismiss & pick. */
    fun themePick(
        ctx: Context, title: String, options: List<Swatch>,
        onPick: (String) -> Unit
    ) {
        val p = panel(ctx)
        p.addView(titleView(ctx, title, false))
        lateinit var dlg: AlertDialog
        // Resolved once and reused for every row, because the rows are LinearLayouts built here
        // rather than views from `row`.
        val ripple = TypedValue()
        ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
        options.forEachIndexed { i, s ->
            if (i > 0) p.addView(divider(ctx, true))
            val rowv = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpi(ctx, 22f), dpi(ctx, 14f), dpi(ctx, 20f), dpi(ctx, 14f))
                isClickable = true
                isFocusable = true
                setBackgroundResource(ripple.resourceId)
                setOnClickListener { dlg.dismiss(); onPick(s.key) }
            }
            val dot = View(ctx).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(s.color)
                    // Alpha 51 of 255 gives the ring about 20% of the ink colour's opacity, so
                    // light swatches stay visible against the panel.
                    setStroke(dpi(ctx, 1f), withAlpha(pal(ctx).ink, 51))
                }
            }
            rowv.addView(dot, LinearLayout.LayoutParams(dpi(ctx, 22f), dpi(ctx, 22f)))
            val nameV = TextView(ctx).apply {
                text = s.sub?.let { rowText(ctx, "${s.name}\n$it") } ?: s.name
                setTextColor(pal(ctx).ink)
                textSize = 15f
                setPadding(dpi(ctx, 16f), 0, 0, 0)
            }
            // Width 0 with weight 1 lets the name take the remaining space, which pushes the
            // optional check mark to the row's right end.
            rowv.addView(nameV, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (s.active) TextView(ctx).apply {
                text = "✓"
                setTextColor(pal(ctx).accent)
                textSize = 16f
                typeface = medium()
            }.also { rowv.addView(it) }
            p.addView(rowv)
        }
        dlg = show(ctx, p)
    }

    /** Multi-select checklist; provides Save/Cancel (+ optional neutral). */
    fun checklist(
        ctx: Context, title: String,
        items: Array<String>, checked: BooleanArray,
        positiveLabel: String = "Save", onSave: () -> Unit,
        neutralLabel: String? = null, onNeutral: (() -> Unit)? = null
    ) {
        val p = panel(ctx)
        p.addView(titleView(ctx, title, false))
        val labels = ArrayList<TextView>()
        // Rebuilt on every toggle from the current `checked[i]`. Because the whole string goes
        // through `rowText`, an item containing a newline keeps its dimmed second line after the
        // box glyph.
        fun glyph(i: Int) = rowText(ctx, (if (checked[i]) "☑   " else "☐   ") + items[i])
        items.indices.forEach { i ->
            if (i > 0) p.addView(divider(ctx, true))
            // Each tap flips the caller's own array in place, so `onSave` reads the final state
            // from that same array. `labels[i]` resolves at click time, and each row is added to
            // `labels` in index order first.
            val tv = row(ctx, glyph(i)) {
                checked[i] = !checked[i]
                labels[i].text = glyph(i)
            }
            labels.add(tv)
            p.addView(tv)
        }
        p.addView(divider(ctx, false))
        lateinit var dlg: AlertDialog
        val btns = mutableListOf<Triple<String, Boolean, () -> Unit>>()
        btns.add(Triple("Cancel", false) { })
        // The neutral button calls `onSave` before `onNeutral`. The current checks are therefore
        // applied before the neutral action runs.
        if (neutralLabel != null) btns.add(Triple(neutralLabel, false) {
            onSave(); onNeutral?.invoke()
        })
        btns.add(Triple(positiveLabel, true) { onSave() })
        p.addView(footer(ctx, { dlg }, btns))
        dlg = show(ctx, p)
    }
}
