/*
 * Periodically sends ACTION_START to UnlockService through WorkManager, so a service stopped by
 * the system is started again. schedule registers one uniquely named job, and startService does
 * the foreground start and logs any denial instead of throwing.
 */
package com.lanritec.unlock

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Restarts UnlockService if the OS kills it (START_STICKY covers many cases;
 *  this periodic worker covers the rest). */
class Watchdog(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {

    override fun doWork(): Result {
        try { startService(applicationContext, UnlockService.ACTION_START) }
        catch (e: Exception) { Log.e("GSwd", "watchdog start", e) }
        // Reports success even if the start failed, so the next attempt simply waits for the next
        // period.
        return Result.success()
    }

    companion object {
        fun schedule(ctx: Context) {
            // Fifteen minutes is the shortest period WorkManager allows, and the empty constraints
            // let the job run whatever the network or charging state.
            val req = PeriodicWorkRequest.Builder(Watchdog::class.java, 15L, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().build())
                .build()
            // KEEP leaves any existing job with this name in place, so calling schedule again
            // neither duplicates the job nor resets its timer.
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork("lanritec-watchdog", ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}

/** Start the unlock service (crash-safe with OEM/background restrictions). */
internal fun startService(ctx: Context, action: String) {
    try {
        val i = Intent(ctx, UnlockService::class.java).setAction(action)
        // A foreground-service start needs startForeground soon afterwards, which onStartCommand
        // does as its first step.
        ctx.startForegroundService(i)
    } catch (e: Exception) { Log.e("GSwd", "startService blocked", e) } // swallow background-start denial
}
