/*
 * Runs as a foreground service that keeps the token beacon going and keeps the step-counter and
 * GPS listeners in step with the Health toggles and granted permissions. Each start command goes
 * foreground first, then starts the beacon, then reconciles the listeners, with each step wrapped
 * so one failure does not skip the later ones. The listener state in sm, lm and stepsReg lives
 * across start commands, so refreshHealth only adds or removes what has changed. onDestroy stops
 * the beacon and detaches both listeners.
 */
package com.lanritec.unlock

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat

/** Keeps door unlock alive when the app/screen is off: starts the token beacon
 *  (TokenBeacon keeps it broadcasting itself) and refreshes the health sensors. */
class UnlockService : Service() {

    /**
     * The action strings are matched in onStartCommand, and NOTIF_ID names the one ongoing
     * notification that each startForeground call reuses.
     */
    companion object {
        const val ACTION_START = "com.lanritec.unlock.START"

        const val ACTION_REFRESH = "com.lanritec.unlock.REFRESH"
        const val ACTION_UNLOCK = "com.lanritec.unlock.UNLOCK"   // open request → fast-token window
        const val CHANNEL = "lanritec"
        const val NOTIF_ID = 42
    }

    private lateinit var sm: SensorManager
    private lateinit var lm: LocationManager
    /**
     * Records whether stepListener is registered, so repeated refreshes register it at most once
     * and unregister it only when it is attached.
     */
    private var stepsReg = false

    private val stepListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type == Sensor.TYPE_STEP_COUNTER)
                // The step counter reports a running total in values[0] as a float, which is
                // passed on to Health as a whole number.
                Health.onStepTotal(this@UnlockService, event.values[0].toLong())
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Every GPS fix goes to Health.logFix with its latitude, longitude, altitude and accuracy.
     */
    private val locListener = LocationListener { loc ->
        Health.logFix(this, loc.latitude, loc.longitude, loc.altitude, loc.accuracy)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A failure to go foreground must not block the work below.
        try { startForegroundNotif() } catch (e: Exception) { Log.e("GSsvc", "foreground notif", e) }
        val action = intent?.action
        // A null action is what a START_STICKY restart delivers, so it restarts the beacon like
        // ACTION_START; ACTION_REFRESH skips the beacon and only reconciles the health listeners.
        if (action == ACTION_START || action == ACTION_UNLOCK || action == null) {
            try { TokenBeacon.start(this) } catch (e: Exception) { Log.e("GSsvc", "token", e) }
        }
        // requestOpen calls start again, and because started is already true that second call only
        // pushes a fresh token before the fast window begins.
        if (action == ACTION_UNLOCK) try { TokenBeacon.requestOpen(this) } catch (e: Exception) { Log.e("GSsvc", "requestOpen", e) }
        try { refreshHealth() } catch (e: Exception) { Log.e("GSsvc", "health", e) }
        return START_STICKY   // OS restarts us if killed
    }

    private fun hasPerm(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /** (Re)attach sensor/location listeners to match Health's current toggles
     *  with granted permissions; only attach what's actually authorized. */
    private fun refreshHealth() {
        // Fetched lazily because refreshHealth runs on every start command, and onDestroy checks
        // whether this was ever set.
        if (!::sm.isInitialized) sm = getSystemService(SENSOR_SERVICE) as SensorManager

        // Before Android Q the step counter needs no runtime permission, and from Q on
        // ACTIVITY_RECOGNITION must be granted.
        val stepsOn = Health.stepsEnabled(this) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPerm(Manifest.permission.ACTIVITY_RECOGNITION))
        // If the device has no step counter sensor, stepsReg stays false and the next refresh
        // tries again.
        if (stepsOn && !stepsReg) {
            sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let {
                sm.registerListener(stepListener, it, SensorManager.SENSOR_DELAY_NORMAL)
                stepsReg = true
            }
        } else if (!stepsOn && stepsReg) {
            try { sm.unregisterListener(stepListener) } catch (_: Exception) {}
            stepsReg = false
        }

        val gpsOn = Health.gpsEnabled(this) && hasPerm(Manifest.permission.ACCESS_FINE_LOCATION)
        if (!::lm.isInitialized) lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Removing first and then re-requesting leaves at most one location registration after
        // each refresh, and it detaches GPS when the toggle is off.
        try { lm.removeUpdates(locListener) } catch (_: Exception) {}
        if (gpsOn) try {
            // Asks for fixes at most every 30 s and only after 15 m of movement.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30_000L, 15f, locListener)
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        try { TokenBeacon.stop() } catch (_: Exception) {}
        // These guards cover a service destroyed before refreshHealth ever initialised sm or lm.
        try { if (::sm.isInitialized) sm.unregisterListener(stepListener) } catch (_: Exception) {}
        try { if (::lm.isInitialized) lm.removeUpdates(locListener) } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun startForegroundNotif() {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created once, and IMPORTANCE_MIN keeps the always-on notification quiet.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "LanriTec", NotificationManager.IMPORTANCE_MIN))
        val n = Notification.Builder(this, CHANNEL)
            .setContentTitle("LanriTec")
            .setContentText("Ready — walk up to a door to unlock")
            .setSmallIcon(R.drawable.ic_logo)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Declare the location type only when GPS logging is on and its
            // permission is granted.
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
                (if (Health.gpsEnabled(this) && hasPerm(Manifest.permission.ACCESS_FINE_LOCATION))
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
            // From Android 14 the service types go in as a bit mask, so connected-device alone or
            // connected-device plus location.
            startForeground(NOTIF_ID, n, type)
        } else startForeground(NOTIF_ID, n)
    }

    /**
     * Binding is refused, so the service is only driven by start intents.
     */
    override fun onBind(i: Intent?): IBinder? = null
}
