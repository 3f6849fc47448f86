package com.lanritec.unlock

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.nio.ByteBuffer

/**
 * LanriTec door-unlock beacon (v3): the phone broadcasts a rolling HMAC token
 * (manufacturer data 0xFFFF) that unlock controllers match to open doors.
 * A per-device counter and a short open-intent window mark an explicit open request.
 */
object TokenBeacon {
    private const val TAG = "GStoken"
    private const val GS_MFG_ID = 0xFFFF
    private const val VER: Byte = 3
    private const val MAC_LEN = 12
    /** Presence broadcast (slow) vs open-intent window (fast burst). */
    private const val PRESENCE_REFRESH_MS = 5_000L
    const val INTENT_MS = 6_000L
    private const val INTENT_REFRESH_MS = 1_000L

    private var advertiser: BluetoothLeAdvertiser? = null

    private val h = Handler(Looper.getMainLooper())
    @Volatile var advertising = false
        private set

    /** Until this time (ms) the token carries the open-intent flag and refreshes fast. */
    @Volatile private var intentUntil = 0L

    private var started = false
    private var appCtx: Context? = null
    /** Legacy advertising set + its callback. */
    private var set: AdvertisingSet? = null
    /** Legacy non-connectable, non-scannable set, no name; the HMAC is refreshed via
     *  AdvertisingSet.setAdvertisingData on a timer. */
    private val params = AdvertisingSetParameters.Builder()
        .setLegacyMode(true).setConnectable(false).setScannable(false)
        .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
        .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
        .build()

    private val cb = object : AdvertisingSetCallback() {
        override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
            if (status == ADVERTISE_SUCCESS && advertisingSet != null) {
                set = advertisingSet; advertising = true
                Log.i(TAG, "token broadcast started (legacy set, tx=$txPower)")
            } else {
                // Clearing started lets the next start() try again.
                advertising = false; started = false; set = null
                Log.e(TAG, "token broadcast start failed: $status")
            }
        }
        override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
            advertising = false; set = null
        }
    }

    private val refresh = object : Runnable {
        override fun run() {
            val ctx = appCtx ?: return
            broadcast(ctx)
            // The delay is picked per run: 1 s while the open window lasts, then back to 5 s.
            h.postDelayed(this, if (System.currentTimeMillis() < intentUntil) INTENT_REFRESH_MS else PRESENCE_REFRESH_MS)
        }
    }

    /** Start the beacon. Idempotent. */
    fun start(ctx: Context) {
        appCtx = ctx.applicationContext
        val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val ad = bm.adapter ?: return
        if (!ad.isEnabled) return
        if (Enrollments.all(ctx).isEmpty()) { Log.i(TAG, "no enrollment -> not broadcasting"); return }  // not paired yet
        advertiser = ad.bluetoothLeAdvertiser ?: run { Log.w(TAG, "no LE advertiser"); return }
        // A running beacon only gets a fresh payload; the pending refresh timer is left untouched.
        if (started) { broadcast(ctx); return }
        started = true
        // started is set before the token is built so a reentrant call sees it; every failure path
        // below clears it again.
        val token = buildToken(ctx) ?: run { started = false; return }     // false → retry, else it never starts
        val data = AdvertiseData.Builder().addManufacturerData(GS_MFG_ID, token).build()
        try {
            // No scan response and no periodic advertising.
            advertiser?.startAdvertisingSet(params, data, null, null, null, cb)
        } catch (e: Exception) { Log.e(TAG, "startAdvertisingSet", e); started = false; return }
        // Clearing first keeps repeated starts from stacking refresh loops.
        h.removeCallbacks(refresh); h.postDelayed(refresh, PRESENCE_REFRESH_MS)
    }

    /** Request door open: start the broadcast (if not running) AND open a fast
     *  token-refresh window so the door controller reads a counter/epoch that
     *  changes every ~1 s. */
    fun requestOpen(ctx: Context) {
        // Set before start() so the very first token already carries the open flag.
        intentUntil = System.currentTimeMillis() + INTENT_MS
        start(ctx)
        broadcast(ctx)
        // Replaces any pending refresh so only one loop runs.
        h.removeCallbacks(refresh)
        h.postDelayed(refresh, INTENT_REFRESH_MS)
    }

    /** Set the advertising payload (fresh token) via the set's setAdvertisingData. */
    private fun broadcast(ctx: Context) {
        // set is null until onAdvertisingSetStarted succeeds, so refreshes before then are
        // dropped.
        val s = set ?: return
        val token = buildToken(ctx) ?: return        // no enrollment
        try {
            s.setAdvertisingData(AdvertiseData.Builder().addManufacturerData(GS_MFG_ID, token).build())
        } catch (e: Exception) { Log.e(TAG, "setAdvertisingData", e) }
    }

    /** payload(14B) | mac(12B) = 26B total, big-endian. Payload =
     *  ver | tenantId | personId | counter | epoch_s | intent. */
    private fun buildToken(ctx: Context): ByteArray? {
        val e = Enrollments.all(ctx).firstOrNull() ?: return null
        val (tenantId, personId) = BleAdvertise.idFor(e.tenant, e.person)
        val intent = if (System.currentTimeMillis() < intentUntil) 1 else 0
        val body = ByteBuffer.allocate(14).apply {
            put(VER); putShort(tenantId.toShort()); putShort(personId.toShort())
            // The layout is 1 + 2 + 2 + 4 + 4 + 1 = 14 bytes. Ids are cut to 16 bits and epoch
            // seconds to a signed Int.
            putInt(nextCounter(ctx)); putInt((System.currentTimeMillis() / 1000L).toInt())
            put(intent.toByte())
        }.array()
        val mac = Keys.hmac(ctx, e.tenant, body)
        // Only the first 12 MAC bytes are sent, so the total is 14 + 12 = 26 bytes. This needs
        // Keys.hmac to return at least 12 bytes, or put throws.
        return ByteBuffer.allocate(body.size + MAC_LEN).put(body).put(mac, 0, MAC_LEN).array()
    }

    private fun nextCounter(ctx: Context): Int {
        val p = ctx.getSharedPreferences("gs_token", Context.MODE_PRIVATE)
        // The counter rises on every token, presence refreshes included. It persists across
        // restarts, wraps to negative after Int.MAX_VALUE, and apply() writes asynchronously.
        val c = p.getInt("counter", 0) + 1
        p.edit().putInt("counter", c).apply()
        return c
    }

    fun stop() {
        h.removeCallbacks(refresh)
        try { if (started) advertiser?.stopAdvertisingSet(cb) } catch (_: Exception) {}
        advertising = false; started = false; set = null
    }

}
