package com.lanritec.unlock

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.util.Log
import java.nio.ByteBuffer

/**
 * BLE proximity beacon (Android side). `start()` advertises a fixed iBeacon
 * (LanriTec proximity UUID, computed major/minor) whose identity is derived from
 * the first enrollment. `stop()` tears it down.
 */
object BleAdvertise {
    private const val TAG = "LanriTecAdv"

    // Fixed LanriTec proximity beacon UUID (16 bytes of the manufacturer payload).
    private val BEACON_UUID = intArrayOf(
        0x6A, 0x7A, 0x9B, 0x00, 0x7A, 0x9B, 0x4A, 0x9B,
        0x8A, 0x9B, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01
    ).map { it.toByte() }.toByteArray()

    // FNV-1a over "tenant|user" -> (major, minor) 16-bit ints.
    fun idFor(tenant: String, person: String): Pair<Int, Int> {
        // The "|" separator keeps pairs such as "a"+"bc" and "ab"+"c" from hashing alike.
        val s = "$tenant|$person"
        // The offset basis is stored as a signed Int. Int multiplication wraps, which gives the
        // modulo 2^32 arithmetic FNV-1a needs. This loop hashes UTF-16 code units, so only ASCII
        // input matches a byte-wise FNV-1a.
        var h = 0x811C9DC5.toInt()
        for (c in s) { h = h xor c.code; h *= 0x01000193 }
        // ushr avoids sign extension, so both halves fall in 0..65535.
        return Pair((h ushr 16) and 0xFFFF, h and 0xFFFF)
    }

    private var advertiser: BluetoothLeAdvertiser? = null
    private var callback: AdvertiseCallback? = null

    fun start(ctx: Context) {
        // Stops any earlier advertisement first, so repeated start() calls never leave an old
        // callback running.
        stop()
        // Only the first stored enrollment is used. add/upsert re-append a tenant at the end,
        // which can change which one this is.
        val e = Enrollments.all(ctx).firstOrNull()
        if (e == null) { Log.i(TAG, "no enrollment -> not advertising"); return }
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: return
        val la = adapter.bluetoothLeAdvertiser ?: run {
            Log.w(TAG, "no LE advertiser (unsupported)"); return
        }
        advertiser = la
        val (major, minor) = idFor(e.tenant, e.person)

        // iBeacon payload, 23 bytes: beacon type+len, UUID, major, minor, txpower.
        val bb = ByteBuffer.allocate(23)
        // 0x15 = 21 bytes follow: 16 UUID + 2 major + 2 minor + 1 power, making 23 in total.
        bb.put(0x02); bb.put(0x15); bb.put(BEACON_UUID)
        // toShort keeps the low 16 bits, and ByteBuffer writes big-endian.
        bb.putShort(major.toShort()); bb.putShort(minor.toShort()); bb.put(TX_POWER_1M.toByte())
        val payload = bb.array()

        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(false).build()
        // The stack prepends the 0x004C company id, so the payload leaves it out.
        val data = AdvertiseData.Builder().addManufacturerData(APPLE_COMPANY_ID, payload).build()

        val cb = object : AdvertiseCallback() {
            override fun onStartSuccess(s: AdvertiseSettings?) {
                Log.i(TAG, "advertising iBeacon ${e.tenant}|${e.person} major=$major minor=$minor @100ms")
            }
            override fun onStartFailure(errorCode: Int) { Log.e(TAG, "advertise failed: $errorCode") }
        }
        // The same instance must be passed to stopAdvertising, so it is kept.
        callback = cb
        la.startAdvertising(settings, data, cb)
    }

    fun stop() {
        // Errors from stopping are swallowed so the callback is always cleared.
        try { callback?.let { advertiser?.stopAdvertising(it) } } catch (_: Exception) {}
        callback = null
    }

    // Apple iBeacon manufacturer id.
    private const val APPLE_COMPANY_ID = 0x004C
    private const val TX_POWER_1M = -59
}
