package com.lanritec.unlock

import android.app.Application
import androidx.work.Configuration

/** The application: WorkManager (the Watchdog's) is set up from here on first use. */
class App : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
