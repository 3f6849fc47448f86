package com.lanritec.unlock

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val app = host()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun quiet() = launch().also { while (shadowOf(app).peekNextStartedService() != null) nextService() }
    private fun texts() = dialogViews().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    private fun fill(vararg values: String) =
        dialogViews().filterIsInstance<EditText>().zip(values).forEach { (field, v) -> field.setText(v) }

    @Test fun addCompanySavesAndStartsTheBeaconButNotWithoutIds() {
        val activity = quiet()
        activity.menu(R.id.action_add_company)
        fill("acme", "Acme Ltd", " ")
        tap("Add")
        assertTrue(Enrollments.all(app).isEmpty())
        assertEquals("Company id and your id are needed: nothing was saved", ShadowToast.getTextOfLatestToast())

        activity.menu(R.id.action_add_company)
        fill("acme", "Acme Ltd", "p-7")
        tap("Add")
        assertEquals(listOf(Enrollment("acme", "Acme Ltd", "p-7")), Enrollments.all(app))
        assertEquals("Acme Ltd", activity.text(R.id.badgeCompany))
        assertEquals(UnlockService.ACTION_START, nextService().action)
    }

    @Test fun manageSwitchesAndRemovesCompanies() {
        launch().menu(R.id.action_manage)
        assertEquals("No company enrolled yet", ShadowToast.getTextOfLatestToast())

        Enrollments.add(app, Enrollment("acme", "Acme", "p-7"))
        Enrollments.add(app, Enrollment("beta", "Beta", "q-1"))
        val activity = launch()
        activity.menu(R.id.action_manage)
        tap("Beta")
        tap("Use this company")
        assertEquals("Beta", activity.text(R.id.badgeCompany))

        activity.menu(R.id.action_manage)
        tap("Beta")
        tap("Remove")
        tap("Cancel")
        assertEquals(2, Enrollments.all(app).size)
        activity.menu(R.id.action_manage)
        tap("Beta")
        tap("Remove")
        tap("Remove")
        assertEquals(listOf("acme"), Enrollments.all(app).map { it.tenant })
        assertEquals("Acme", activity.text(R.id.badgeCompany))
    }

    @Test fun appearanceTicksTheCurrentPaletteAndOffersTheCompanys() {
        Enrollments.add(app, Enrollment("acme", "Acme", "p-7"))
        app.getSharedPreferences("gs_prefs", 0).edit().putInt("brand_acme_accent", 0xFF112233.toInt()).apply()
        val activity = launch()
        activity.menu(R.id.action_appearance)
        assertEquals(listOf("Appearance", "Midnight", "✓", "Black", "Snow", "Azure", "Rose", "Forest", "Acme"), texts())
        tap("Snow")
        assertEquals("white", Theme.currentKey(app))
        assertEquals(0xFF1A2230.toInt(), activity.findViewById<TextView>(R.id.badgeCompany).currentTextColor)
        activity.menu(R.id.action_appearance)
        tap("Acme")
        assertEquals("Acme", Theme.active(app).name)
    }

    @Test fun wallpaperKeepsThePickedImageAndDropsIt() {
        val activity = launch()
        activity.menu(R.id.action_wallpaper)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val image = File(app.cacheDir, "pick.png")
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        val kept = Theme.personalWallpaper(app)!!
        assertEquals(image.length(), File(kept).length())
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).background is BitmapDrawable)

        activity.menu(R.id.action_wallpaper)
        tap("Remove the background")
        assertNull(Theme.personalWallpaper(app))
        assertFalse(File(kept).exists())
    }

    @Test fun tapGestureHidesTheSliderAndTheCircleUnlocks() {
        val activity = quiet()
        activity.findViewById<View>(R.id.unlockCircle).performClick()
        assertNull(shadowOf(app).peekNextStartedService())
        activity.menu(R.id.action_unlock_gesture)
        tap("Tap the circle")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.slideUnlock).visibility)
        activity.findViewById<View>(R.id.unlockCircle).performClick()
        assertEquals(UnlockService.ACTION_UNLOCK, nextService().action)
    }

    @Test fun settingsStoreTogglesAskPermissionsAndRefresh() {
        val activity = quiet()
        activity.menu(R.id.action_settings)
        tap("Step counting")
        tap("GPS track")
        tap("Save")
        assertTrue(Health.stepsEnabled(app) && Health.gpsEnabled(app))
        assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(UnlockService.ACTION_REFRESH in generateSequence { shadowOf(app).nextStartedService }.map { it.action })
    }

    @Test fun activityOpensTheHealthScreen() {
        val activity = launch()
        activity.menu(R.id.action_activity)
        assertEquals(HealthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun aboutShowsNameAndVersion() {
        launch().menu(R.id.action_about)
        assertEquals("LanriTec", texts()[0])
        assertTrue(texts()[1].startsWith("Version 1.0"))
    }
}
