@file:JvmName("WatchdogKt")

package com.lanritec.unlock

import android.content.Context
import android.content.Intent
import android.util.Log

/** Start the unlock service (crash-safe with OEM/background restrictions). */
internal fun startService(ctx: Context, action: String) {
    try {
        val i = Intent(ctx, UnlockService::class.java).setAction(action)
        // The service must call startForeground soon after this, which UnlockService does first
        // thing.
        ctx.startForegroundService(i)
    } catch (e: Exception) { Log.e("GSwd", "startService blocked", e) } // swallow background-start denial
}
