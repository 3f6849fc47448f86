package com.lanritec.unlock

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Slide-to-unlock track, coloured from Theme. Dragging the thumb all the way to the end fires
 * [onUnlock] once on release; a shorter drag springs back and fires nothing.
 */
class SlideToUnlock @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    var onUnlock: (() -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /** How far the thumb has travelled, 0 to [travel]. */
    private var offset = 0f
    private var held = false
    /** Where in the thumb the finger holds it. */
    private var grab = 0f
    private var spring: ValueAnimator? = null
    private val travel get() = (width - height).toFloat().coerceAtLeast(0f)

    override fun onDraw(c: Canvas) {
        val p = Theme.active(context)
        val r = height / 2f
        paint.color = p.panel
        c.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, paint)
        paint.color = p.dim
        paint.textSize = height * 0.28f
        c.drawText("slide to unlock", (width + height) / 2f, r + paint.textSize / 3, paint)
        // The thumb turns to the success colour while it is held.
        paint.color = if (held) p.ok else p.accent
        c.drawCircle(offset + r, r, r * 0.86f, paint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (e.x > offset + height) return false
                spring?.cancel()
                held = true
                grab = e.x - offset
            }
            MotionEvent.ACTION_MOVE -> if (held) offset = (e.x - grab).coerceIn(0f, travel)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!held) return false
                val end = e.actionMasked == MotionEvent.ACTION_UP && travel > 0f &&
                    (e.x - grab).coerceIn(0f, travel) >= travel
                held = false
                if (end) onUnlock?.invoke()
                spring = ValueAnimator.ofFloat(offset, 0f).setDuration(200).apply {
                    addUpdateListener { offset = it.animatedValue as Float; invalidate() }
                    start()
                }
            }
        }
        invalidate()
        return true
    }
}
