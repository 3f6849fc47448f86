package com.lanritec.unlock

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray

/** All enrollments this phone holds (can span several companies). */
object Enrollments {
    private const val KEY = "enrollments"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("gs", Context.MODE_PRIVATE)

    /** Skip any corrupt entry instead of throwing — one bad record must NOT break
     *  reading the rest. */
    fun all(ctx: Context): List<Enrollment> = try {
        val arr = JSONArray(prefs(ctx).getString(KEY, "[]") ?: "[]")
        (0 until arr.length()).mapNotNull { i ->
            try { Enrollment.fromJson(arr.getJSONObject(i)) } catch (e: Exception) { null }
        }
    } catch (e: Exception) {
        // Whole blob unreadable -> reset rather than crash.
        Log.e("GSEnroll", "enrollments unreadable — resetting", e)
        // Any outer parse failure wipes every enrollment.
        try { prefs(ctx).edit().remove(KEY).apply() } catch (_: Exception) {}
        emptyList()
    }
    /**
     * Returns the first match; add/upsert keep at most one entry per tenant.
     */
    fun forTenant(ctx: Context, tenant: String) = all(ctx).firstOrNull { it.tenant == tenant }

    fun save(ctx: Context, list: List<Enrollment>) {
        try {
            val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
            prefs(ctx).edit().putString(KEY, arr.toString()).apply()
        } catch (e: Exception) { Log.e("GSEnroll", "save failed", e) }
    }

    fun add(ctx: Context, e: Enrollment) {
        // The key exists before the enrollment is stored.
        Keys.ensureKey(e.tenant)
        // Drops any previous entry for the tenant, then appends, so the tenant moves to the end.
        save(ctx, all(ctx).filter { it.tenant != e.tenant } + e)
        // Clear any stale per-tenant "already pushed" marker for this tenant.
        prefs(ctx).edit().putStringSet(PUSHED, pushed(ctx) - e.tenant).apply()
    }

    /** Idempotent enroll: add or refresh one enrollment WITHOUT clearing the
     *  "already pushed" marker. Keeps the existing centerUrl and invite. */
    fun upsert(ctx: Context, tenant: String, company: String, person: String) {
        Keys.ensureKey(tenant)
        val existing = forTenant(ctx, tenant)
        save(ctx, all(ctx).filter { it.tenant != tenant } +
            Enrollment(tenant, company.ifEmpty { existing?.company ?: tenant }, person,
                existing?.centerUrl ?: "", existing?.invite ?: ""))
    }

    fun remove(ctx: Context, tenant: String) {
        save(ctx, all(ctx).filter { it.tenant != tenant })
        Keys.deleteKey(tenant)
        prefs(ctx).edit().putStringSet(PUSHED, pushed(ctx) - tenant).apply()
    }

    // Per-tenant "already pushed" tracking.
    private const val PUSHED = "pushed"
    /**
     * Copied so the set returned by getStringSet is never changed in place.
     */
    private fun pushed(ctx: Context) = prefs(ctx).getStringSet(PUSHED, emptySet())?.toMutableSet() ?: mutableSetOf()
    fun isPushed(ctx: Context, tenant: String) = pushed(ctx).contains(tenant)
    fun markPushed(ctx: Context, tenant: String) =
        prefs(ctx).edit().putStringSet(PUSHED, pushed(ctx) + tenant).apply()
}
