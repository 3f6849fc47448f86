package com.lanritec.unlock

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Whole-app edge-to-edge: draw behind the status + nav bars and pad content by the
 * system BAR insets (NOT the keyboard). Content clears the status bar and sits above
 * the nav bar.
 */
object Edge {

    /** Enable edge-to-edge on [activity] and pad [content] by system-bar insets. */
    fun apply(activity: AppCompatActivity, content: View) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        // Base padding is captured once, so every inset pass adds to the original values instead
        // of stacking.
        val baseL = content.paddingLeft; val baseT = content.paddingTop
        val baseR = content.paddingRight; val baseB = content.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(baseL + bars.left, baseT + bars.top, baseR + bars.right, baseB + bars.bottom)
            // Insets are returned unconsumed so child views still receive them.
            insets
        }
        // Forces a dispatch in case insets were already applied before the listener existed.
        ViewCompat.requestApplyInsets(content)
        // A failure here only leaves the status bar appearance unchanged; padding is unaffected.
        try {
            WindowInsetsControllerCompat(activity.window, content)
                .isAppearanceLightStatusBars = Theme.active(activity).light
        } catch (_: Exception) {}
    }
}
