/*
 * Checks with Robolectric how Theme picks a palette and applies company branding, and how Health
 * turns cumulative step totals and a GPS track file into today's figures, including the
 * HealthActivity screen. Every test reads and writes the same host's "gs_prefs" preferences and
 * files directory.
 */
package com.lanritec.unlock

import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeHealthTest {
    private val app = host()
    private val prefs = app.getSharedPreferences("gs_prefs", 0)
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private val day = 24 * 3600_000L

    @Test fun activePaletteFollowsPickAndCompanyBranding() {
        assertEquals("midnight", Theme.active(app).key)
        Theme.set(app, "white")
        assertEquals("Snow", Theme.active(app).name)
        // Picking "corporate" with no enrollment keeps the midnight palette, while currentKey
        // still reports the pick.
        Theme.set(app, "corporate")
        assertEquals("midnight", Theme.active(app).key)
        assertEquals("corporate", Theme.currentKey(app))

        // Once an enrollment exists, the palette takes its name and its accent, light flag and
        // logo from the "brand_<company>_" preference keys.
        Enrollments.add(app, Enrollment("acme", "", "p-7"))
        prefs.edit().putInt("brand_acme_accent", 0xFF112233.toInt()).putBoolean("brand_acme_light", true)
            .putString("brand_acme_logo", "/logo.png").apply()
        val corporate = Theme.active(app)
        assertEquals(listOf("corporate", "acme", 0xFF112233.toInt(), true, "/logo.png"),
            listOf(corporate.key, corporate.name, corporate.accent, corporate.light, corporate.logo))
        assertEquals(0xFF1A2230.toInt(), corporate.ink)
    }

    @Test fun stepsCountFromTheDaysBaseline() {
        Health.onStepTotal(app, 10_000); Health.onStepTotal(app, 12_500)
        assertEquals(2_500L, Health.stepsToday(app))
        // A total below the baseline (300 < 10,000) starts a new baseline, so 340 gives 40.
        Health.onStepTotal(app, 300); Health.onStepTotal(app, 340)
        assertEquals(40L, Health.stepsToday(app))
        // A stale step_day means today's count is 0, and the next total only sets a fresh
        // baseline.
        prefs.edit().putString("step_day", "2000-01-01").apply()
        assertEquals(0L, Health.stepsToday(app))
        Health.onStepTotal(app, 900)
        assertEquals(0L, Health.stepsToday(app))
    }

    @Test fun trackStatsCountTodaysFixesOnly() {
        val now = System.currentTimeMillis()
        // The two-day-old fix and the line that is not JSON are skipped, and 0.001° of latitude
        // between today's two fixes is about 111.2 m.
        File(app.filesDir, "gps_track.jsonl").writeText(
            """{"t":${now - 2 * day},"lat":10.0,"lon":10.0}""" + "\nnot json\n" +
                """{"t":$now,"lat":52.0,"lon":4.0}""" + "\n" + """{"t":$now,"lat":52.001,"lon":4.0}""" + "\n")
        val stats = Health.trackStatsToday(app)
        assertEquals(2, stats.points)
        assertEquals(111.2, stats.meters, 0.5)
        assertEquals(now, stats.lastFixMs)

        Health.onStepTotal(app, 5); Health.onStepTotal(app, 9)
        Health.clear(app)
        assertEquals(0, Health.trackStatsToday(app).points)
        assertEquals(0L, Health.stepsToday(app))
    }

    private fun HealthActivity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun healthScreenShowsHintCardsAndClears() {
        val off = Robolectric.buildActivity(HealthActivity::class.java).setup().get()
        assertTrue("Turn on step counting or GPS track in Settings to use this." in off.texts())

        Health.setEnabled(app, true, true)
        Health.onStepTotal(app, 100); Health.onStepTotal(app, 160)
        val on = Robolectric.buildActivity(HealthActivity::class.java).setup().get()
        assertTrue(on.texts().containsAll(listOf("Steps today", "60", "Distance today", "0 GPS point(s) logged")))

        // Clearing asks for confirmation, and only after "Delete" are the steps reset and the card
        // redrawn as "0".
        on.window.decorView.all().first { it is TextView && it.text == "Clear my activity data" }.performClick()
        idle()
        tap("Delete")
        assertEquals(0L, Health.stepsToday(app))
        assertTrue("0" in on.texts())
    }
}
