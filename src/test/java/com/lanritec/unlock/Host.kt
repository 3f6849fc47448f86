package com.lanritec.unlock

import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import stubs.AndroidKeyStore

/** What the host does before the app runs in a test: Bluetooth on, keystore stand-in, and the
 *  app's static beacons stopped after the previous test. */
fun host(): Application {
    val app = RuntimeEnvironment.getApplication()
    AndroidKeyStore.install()
    TokenBeacon.stop(); BleAdvertise.stop(); Tokens.sent.clear()
    shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    return app
}

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Builds the service that the app asked the host for, and runs the command it sent. */
fun runService(intent: Intent): UnlockService =
    Robolectric.buildService(UnlockService::class.java, intent).create().startCommand(0, 1).get().also { idle() }

fun nextService(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

fun MainActivity.menu(id: Int) {
    findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0); idle()
}

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun dialogViews(): List<View> = ShadowDialog.getLatestDialog().window!!.decorView.all()

/** Taps the row or button of the dialog on screen whose first line is, or ends with, [label]. */
fun tap(label: String) {
    var v: View? = dialogViews().first { it is TextView && it.text.lines().first().trim().let { t -> t == label || t.endsWith(" $label") } }
    while (v != null && !v.isClickable) v = v.parent as? View
    v!!.performClick(); idle()
}

/** Records the payloads that the beacon's advertising set is given after it started. */
@Implements(AdvertisingSet::class)
class Tokens {
    @Implementation
    fun setAdvertisingData(data: AdvertiseData) { sent.add(data.manufacturerSpecificData[0xFFFF]) }

    companion object { val sent = mutableListOf<ByteArray>() }
}
