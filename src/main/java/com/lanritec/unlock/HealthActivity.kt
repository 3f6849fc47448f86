/*
 * Shows today's step count and GPS distance, read through Health from local preferences and the
 * track file. onCreate builds the fixed frame once and keeps an empty container that render()
 * wipes and refills from Health each time. When step counting is enabled, onResume registers a
 * step-counter listener and onPause removes it, so readings arrive only while the screen is in the
 * foreground. Each reading is stored through Health before the cards are redrawn. The clear button
 * asks for confirmation, calls Health.clear, then re-renders.
 */
package com.lanritec.unlock

import android.content.Context
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Private view of the opt-in step count and GPS route this phone has recorded.
 * Nothing shown here is ever transmitted anywhere; this screen just reads local,
 * on-phone data.
 */
class HealthActivity : AppCompatActivity() {

    /**
     * The only part of the layout that render() rebuilds; onCreate must assign it before onResume
     * first calls render().
     */
    private lateinit var container: LinearLayout
    /**
     * Fetched lazily in onResume and kept so onPause can unregister; it stays null if steps were
     * never enabled, and then onPause does nothing.
     */
    private var sm: SensorManager? = null
    private val p get() = Theme.active(this)
    private fun dp(v: Float) = (v * resources.displayMetrics.density).toInt()

    // Lightly keeps the step total fresh while this screen is open.
    private val stepPeek = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            // values[0] is the cumulative count since boot; Health.onStepTotal stores it against
            // its daily baseline, and render() then reads the difference back as today's steps.
            if (e.sensor.type == Sensor.TYPE_STEP_COUNTER) { Health.onStepTotal(this@HealthActivity, e.values[0].toLong()); render() }
        }
        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        title = "Activity"
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(22f), dp(22f), dp(22f), dp(22f)) }
        root.addView(text("Activity", 22f, p.ink, true))
        root.addView(text("Private — steps and your track stay on this phone. Nothing is sent to anyone.", 13f, p.dim, false).apply { setPadding(0, dp(6f), 0, dp(16f)) })

        container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(container)

        root.addView(Button(this).apply {
            text = "Clear my activity data"; isAllCaps = false; setTextColor(p.ink); textSize = 14.5f
            stateListAnimator = null; backgroundTintList = null
            // The fill is transparent, so the button shows only its outline.
            background = android.graphics.drawable.GradientDrawable().apply { cornerRadius = dp(24f).toFloat(); setColor(Color.TRANSPARENT); setStroke(dp(1f), p.stroke) }
            setPadding(dp(20f), dp(12f), dp(20f), dp(12f))
            setOnClickListener {
                // Health.clear deletes the track file and the step keys, so the redraw shows 0
                // steps and 0.00 km.
                Dlg.confirm(this@HealthActivity, "Clear activity data", "Delete the step count and GPS track on this phone?", "Delete", {
                    Health.clear(this@HealthActivity); render()
                })
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(18f) })

        val scroll = ScrollView(this).apply { background = Theme.background(p); isFillViewport = true; addView(root) }
        setContentView(scroll)
        Edge.apply(this, scroll)
    }

    override fun onResume() {
        super.onResume()
        if (Health.stepsEnabled(this)) {
            val mgr = sm ?: (getSystemService(Context.SENSOR_SERVICE) as SensorManager).also { sm = it }
            // getDefaultSensor returns null on devices without a step counter; no listener is
            // registered then, and the card shows whatever count is already stored.
            mgr.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let { mgr.registerListener(stepPeek, it, SensorManager.SENSOR_DELAY_UI) }
        }
        render()
    }
    override fun onPause() { try { sm?.unregisterListener(stepPeek) } catch (_: Exception) {}; super.onPause() }

    private fun render() {
        container.removeAllViews()
        // The flags are read on every render, so toggles changed elsewhere appear the next time
        // this screen resumes.
        val stepsOn = Health.stepsEnabled(this); val gpsOn = Health.gpsEnabled(this)
        // Returning here leaves only the hint and no cards.
        if (!stepsOn && !gpsOn) { container.addView(text("Turn on step counting or GPS track in Settings to use this.", 14f, 0xFFF2B23F.toInt(), false)); return }

        if (stepsOn) card("Steps today", Health.stepsToday(this).toString(), "from the phone's step counter")
        if (gpsOn) {
            val t = Health.trackStatsToday(this)
            // For example, 1234.5 m becomes 1.2345 km, which the next line formats as "1.23 km"
            // using the default locale.
            val km = t.meters / 1000.0
            // lastFixMs is 0 when no fix was logged today, so the "last HH:mm" suffix is left off.
            card("Distance today", String.format("%.2f km", km), "${t.points} GPS point(s) logged${if (t.lastFixMs > 0) " · last ${DateFormat.format("HH:mm", t.lastFixMs)}" else ""}")
        }
    }

    private fun card(label: String, value: String, sub: String) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply { cornerRadius = dp(14f).toFloat(); setColor(p.panel); setStroke(dp(1f), p.stroke) }
            setPadding(dp(16f), dp(14f), dp(16f), dp(14f))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10f) }
        }
        box.addView(text(label, 12f, p.dim, false))
        box.addView(text(value, 28f, p.ink, true).apply { setPadding(0, dp(2f), 0, 0) })
        box.addView(text(sub, 12f, p.dim, false).apply { setPadding(0, dp(2f), 0, 0) })
        container.addView(box)
    }

    /**
     * sizeSp is set through textSize, which takes scaled pixels; bold swaps in a medium sans-serif
     * bold typeface.
     */
    private fun text(t: String, sizeSp: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply {
            text = t; setTextColor(color); textSize = sizeSp; gravity = Gravity.START
            if (bold) typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD)
        }
}
