package com.lanritec.unlock

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.util.Base64
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Tokens::class])
class BeaconTest {
    private val app = host()
    private val advertiser get() =
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeAdvertiser)

    private fun command(action: String) = runService(Intent(app, UnlockService::class.java).setAction(action))

    @Test fun serviceGoesForegroundAndBroadcastsAnHmacToken() {
        Enrollments.add(app, Enrollment("acme", "Acme", "p-7"))
        val key = ByteArray(32) { it.toByte() }
        Keys.setSharedKey(app, "acme", Base64.encodeToString(key, Base64.NO_WRAP))
        val service = command(UnlockService.ACTION_START)
        assertEquals(UnlockService.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)

        val token = advertiser.lastAdvertisingData.manufacturerSpecificData[0xFFFF]
        assertEquals(26, token.size)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(token.copyOf(14))
        assertArrayEquals(mac.copyOf(12), token.copyOfRange(14, 26))
        val (tenantId, personId) = BleAdvertise.idFor("acme", "p-7")
        val body = ByteBuffer.wrap(token)
        assertEquals(listOf(3, tenantId, personId), listOf(body.get().toInt(), body.short.toInt() and 0xFFFF, body.short.toInt() and 0xFFFF))

        idle(5_000)
        assertEquals(ByteBuffer.wrap(token, 5, 4).int + 1, ByteBuffer.wrap(Tokens.sent.last(), 5, 4).int)
    }

    @Test fun healthTogglesAttachStepCounterAndGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION)
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensors).addSensor(counter)
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        fun steps(total: Float) = shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(total)).build())
        fun fix() = gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.0; longitude = 4.0; time = System.currentTimeMillis() })

        Health.setEnabled(app, true, true)
        val service = command(UnlockService.ACTION_REFRESH)
        steps(1000f); steps(1042f); fix(); idle()
        assertEquals(42L, Health.stepsToday(app))
        assertEquals(1, Health.trackStatsToday(app).points)

        Health.setEnabled(app, false, false)
        service.onStartCommand(Intent(app, UnlockService::class.java).setAction(UnlockService.ACTION_REFRESH), 0, 2)
        steps(1100f); fix(); idle()
        assertEquals(42L, Health.stepsToday(app))
        assertEquals(1, Health.trackStatsToday(app).points)
    }

    @Test fun bleAdvertiseSendsTheFirstEnrollmentsIBeacon() {
        BleAdvertise.start(app)
        assertEquals(0, advertiser.advertisementRequestCount)

        Enrollments.add(app, Enrollment("acme", "Acme", "p-7"))
        Enrollments.add(app, Enrollment("beta", "Beta", "q-1"))
        BleAdvertise.start(app)
        assertEquals(1, advertiser.advertisementRequestCount)
        val payload = advertiser.lastAdvertisingData.manufacturerSpecificData[0x004C]
        assertEquals(23, payload.size)
        val (major, minor) = BleAdvertise.idFor("acme", "p-7")
        val ids = ByteBuffer.wrap(payload, 18, 4)
        assertEquals(major to minor, (ids.short.toInt() and 0xFFFF) to (ids.short.toInt() and 0xFFFF))

        BleAdvertise.stop()
        assertEquals(0, advertiser.advertisementRequestCount)
    }

    @Test fun tokenBeaconStaysOffWithoutEnrollmentOrBluetoothOrOnceStopped() {
        fun assertOff() { assertEquals(0, advertiser.advertisingSetRequestCount); assertTrue(!TokenBeacon.advertising) }
        TokenBeacon.start(app)
        Enrollments.add(app, Enrollment("acme", "Acme", "p-7"))
        // The service is destroyed before the advertising set's start arrives.
        Robolectric.buildService(UnlockService::class.java).create().get().apply {
            onStartCommand(Intent(app, UnlockService::class.java).setAction(UnlockService.ACTION_START), 0, 1); onDestroy()
        }
        idle()
        assertOff()
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(false)
        TokenBeacon.start(app); idle()
        assertOff()
    }
}
