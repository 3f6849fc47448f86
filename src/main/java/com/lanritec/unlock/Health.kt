package com.lanritec.unlock

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Opt-in activity tracking: step count and a GPS route. Every toggle defaults to
 * off and nothing here transmits anything anywhere. The route is written to
 * a local file on this device and can be deleted at any time from the Activity
 * screen.
 */
object Health {
    private const val PREFS = "gs_prefs"
    private fun p(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Locale.US keeps the day key in ASCII digits, so it matches across calls whatever the device
     * language.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun stepsEnabled(ctx: Context): Boolean = p(ctx).getBoolean("health_steps", false)
    fun gpsEnabled(ctx: Context): Boolean = p(ctx).getBoolean("health_gps", false)
    fun setEnabled(ctx: Context, steps: Boolean, gps: Boolean) =
        p(ctx).edit().putBoolean("health_steps", steps).putBoolean("health_gps", gps).apply()

    // ---- steps: step-counter is cumulative since boot, so todayCount = last - baseline ----

    /** Record a fresh cumulative reading from TYPE_STEP_COUNTER. */
    fun onStepTotal(ctx: Context, total: Long) {
        val pr = p(ctx); val td = today()
        val storedDay = pr.getString("step_day", "")
        var base = pr.getLong("step_base", -1L)
        val e = pr.edit()
        // Today's count is last minus baseline: a baseline of 10,000 and a reading of 12,500 give
        // 2,500. A new day, a missing baseline, or a reading below the baseline (the counter
        // restarted) makes this reading the new baseline, so the count restarts from it.
        if (storedDay != td || base < 0L || total < base) {   // new day, first ever, or device reboot
            base = total
            e.putString("step_day", td).putLong("step_base", base)
        }
        e.putLong("step_last", total).apply()
    }

    fun stepsToday(ctx: Context): Long {
        val pr = p(ctx)
        // If no reading has been stored yet today, the count is 0 until one arrives.
        if (pr.getString("step_day", "") != today()) return 0L
        val base = pr.getLong("step_base", -1L); val last = pr.getLong("step_last", -1L)
        if (base < 0L || last < base) return 0L
        return last - base
    }

    // ---- GPS route: one JSON line per fix in a local file ----

    private fun trackFile(ctx: Context) = File(ctx.filesDir, "gps_track.jsonl")

    fun logFix(ctx: Context, lat: Double, lon: Double, alt: Double, acc: Float) {
        try {
            val o = JSONObject()
                .put("t", System.currentTimeMillis())
                .put("lat", lat).put("lon", lon).put("alt", alt).put("acc", acc)
            trackFile(ctx).appendText(o.toString() + "\n")
        } catch (_: Exception) {}
    }

    /**
     * lastFixMs is 0 when no fix was logged today.
     */
    data class TrackStats(val points: Int, val meters: Double, val lastFixMs: Long)

    /** Points, approximate distance travelled, and last fix time, for today only. */
    fun trackStatsToday(ctx: Context): TrackStats {
        val f = trackFile(ctx)
        if (!f.exists()) return TrackStats(0, 0.0, 0L)
        var n = 0; var meters = 0.0; var lastT = 0L
        var pLat = Double.NaN; var pLon = Double.NaN
        val startOfDay = startOfToday()
        try {
            f.forEachLine { line ->
                val o = try { JSONObject(line) } catch (_: Throwable) { null } ?: return@forEachLine
                // A missing "t" reads as 0 and is skipped like any fix before local midnight.
                // Unparsable lines are skipped too.
                val t = o.optLong("t"); if (t < startOfDay) return@forEachLine
                val lat = o.optDouble("lat"); val lon = o.optDouble("lon")
                n++; lastT = t
                // Distance is summed between consecutive fixes in file order. The first fix of the
                // day only sets the starting point.
                if (!pLat.isNaN()) meters += haversine(pLat, pLon, lat, lon)
                pLat = lat; pLon = lon
            }
        } catch (_: Exception) {}
        return TrackStats(n, meters, lastT)
    }

    fun clear(ctx: Context) {
        try { trackFile(ctx).delete() } catch (_: Exception) {}
        // Only the recorded data is removed. The on/off toggles stay as they were.
        p(ctx).edit().remove("step_base").remove("step_last").remove("step_day").apply()
    }

    private fun startOfToday(): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in metres, so the result is in metres. For example, 0.001° of latitude
        // comes to about 111 m.
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return r * 2 * atan2(sqrt(a), sqrt(1 - a))
    }
}
