package com.lanritec.unlock

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable

/**
 * The app's colour themes, plus the customer (corporate) branding palette.
 */
object Theme {

    data class Palette(
        val key: String,
        val name: String,
        val light: Boolean,
        val accent: Int,
        val onAccent: Int,   // text/icons on the accent
        val ok: Int,         // success green
        val bad: Int,        // error red
        val ink: Int,        // headings/primary text
        val dim: Int,        // secondary text
        val bg0: Int,        // radial background centre
        val bg1: Int,
        val bg2: Int,
        val dialTop: Int,    // knob
        val dialMid: Int,
        val dialBot: Int,
        val panel: Int,      // card fill
        val stroke: Int,     // card stroke
        val wallpaper: String? = null,  // optional background image
        val logo: String? = null,       // optional logo
    )

    /**
     * The literals exceed Int.MAX_VALUE as Longs. toInt keeps the ARGB bits, so 0xFF43D39A becomes
     * a negative Int with alpha 0xFF.
     */
    private const val OK = 0xFF43D39A.toInt()
    private const val BAD = 0xFFF0655A.toInt()

    /** Default — deep slate with a pale blue accent. */
    val MIDNIGHT = Palette(
        key = "midnight", name = "Midnight", light = false,
        accent = 0xFFCFE8FF.toInt(), onAccent = 0xFF0E1420.toInt(),
        ok = OK, bad = BAD,
        ink = 0xFFEAF1FF.toInt(), dim = 0xFF76829E.toInt(),
        bg0 = 0xFF141A24.toInt(), bg1 = 0xFF0E131D.toInt(), bg2 = 0xFF090D14.toInt(),
        dialTop = 0xFF2B3444.toInt(), dialMid = 0xFF161D2A.toInt(), dialBot = 0xFF0E131D.toInt(),
        panel = 0xFF18233A.toInt(), stroke = 0x26FFFFFF
    )

    /** High-contrast black. */
    private val BLACK = Palette(
        key = "black", name = "Black", light = false,
        accent = 0xFFE6EEF8.toInt(), onAccent = 0xFF000000.toInt(),
        ok = OK, bad = BAD,
        ink = 0xFFF4F7FC.toInt(), dim = 0xFF7C8699.toInt(),
        bg0 = 0xFF0B0C0F.toInt(), bg1 = 0xFF050608.toInt(), bg2 = 0xFF000000.toInt(),
        dialTop = 0xFF1E222A.toInt(), dialMid = 0xFF101216.toInt(), dialBot = 0xFF050507.toInt(),
        panel = 0xFF121318.toInt(), stroke = 0x1FFFFFFF
    )

    /** Light — white with dark ink. */
    private val WHITE = Palette(
        key = "white", name = "Snow", light = true,
        accent = 0xFF3E6DF0.toInt(), onAccent = 0xFFFFFFFF.toInt(),
        ok = 0xFF1FA97A.toInt(), bad = 0xFFD9534F.toInt(),
        ink = 0xFF1A2230.toInt(), dim = 0xFF6B7488.toInt(),
        bg0 = 0xFFFFFFFF.toInt(), bg1 = 0xFFF1F4FA.toInt(), bg2 = 0xFFE6ECF5.toInt(),
        dialTop = 0xFFFFFFFF.toInt(), dialMid = 0xFFEEF2F8.toInt(), dialBot = 0xFFDCE3EF.toInt(),
        panel = 0xFFFFFFFF.toInt(), stroke = 0x14000000
    )

    // ── Coloured palettes ──
    private val BLUE = Palette(
        key = "blue", name = "Azure", light = false,
        accent = 0xFF4F8DF0.toInt(), onAccent = 0xFF06101F.toInt(),
        ok = OK, bad = BAD,
        ink = 0xFFEAF1FF.toInt(), dim = 0xFF7C8BA8.toInt(),
        bg0 = 0xFF122038.toInt(), bg1 = 0xFF0C1526.toInt(), bg2 = 0xFF070E1A.toInt(),
        dialTop = 0xFF22314A.toInt(), dialMid = 0xFF141E30.toInt(), dialBot = 0xFF0B1320.toInt(),
        panel = 0xFF16233C.toInt(), stroke = 0x26FFFFFF
    )
    private val PINK = Palette(
        key = "pink", name = "Rose", light = false,
        accent = 0xFFFF7FB0.toInt(), onAccent = 0xFF1A0A12.toInt(),
        ok = OK, bad = BAD,
        ink = 0xFFF6EAF1.toInt(), dim = 0xFFAD8798.toInt(),
        bg0 = 0xFF241320.toInt(), bg1 = 0xFF180B14.toInt(), bg2 = 0xFF10070D.toInt(),
        dialTop = 0xFF3A2430.toInt(), dialMid = 0xFF241620.toInt(), dialBot = 0xFF160D13.toInt(),
        panel = 0xFF261522.toInt(), stroke = 0x26FFFFFF
    )
    private val GREEN = Palette(
        key = "green", name = "Forest", light = false,
        accent = 0xFF36D39A.toInt(), onAccent = 0xFF04140E.toInt(),
        ok = OK, bad = BAD,
        ink = 0xFFEAF7F1.toInt(), dim = 0xFF7FA294.toInt(),
        bg0 = 0xFF0E2018.toInt(), bg1 = 0xFF0A1811.toInt(), bg2 = 0xFF06100B.toInt(),
        dialTop = 0xFF203A30.toInt(), dialMid = 0xFF142620.toInt(), dialBot = 0xFF0C1813.toInt(),
        panel = 0xFF11281F.toInt(), stroke = 0x26FFFFFF
    )

    /**
     * Lookup uses the first match by key, so keys must stay unique and none may be "corporate", or
     * the branding path would be shadowed.
     */
    val BUILTINS = listOf(MIDNIGHT, BLACK, WHITE, BLUE, PINK, GREEN)

    private const val KEY = "theme"
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("gs_prefs", Context.MODE_PRIVATE)

    /** Branding palette of the active customer, or null if it has no accent colour stored. */
    fun corporate(ctx: Context): Palette? {
        val t = activeCustomer(ctx) ?: return null
        val p = prefs(ctx)
        val accent = p.getInt("brand_${t}_accent", 0)
        // Zero marks "no branding stored". A stored fully transparent black accent (0x00000000)
        // therefore also counts as absent.
        if (accent == 0) return null
        val light = p.getBoolean("brand_${t}_light", false)
        // A blank company name or a missing enrolment both fall back to the tenant id.
        val name = Enrollments.forTenant(ctx, t)?.company?.ifEmpty { t } ?: t
        // Only the name, light flag, accent, onAccent and images are replaced. Every other colour
        // comes from Snow for light branding or Midnight for dark.
        val base = if (light) WHITE else MIDNIGHT
        return base.copy(
            key = "corporate", name = name, light = light,
            accent = accent, onAccent = if (light) 0xFFFFFFFF.toInt() else 0xFF0E1420.toInt(),
            wallpaper = p.getString("brand_${t}_wallpaper", null),
            logo = p.getString("brand_${t}_logo", null)
        )
    }

    /** Personal background from Settings. */
    fun personalWallpaper(ctx: Context): String? =
        prefs(ctx).getString("wall_personal", null)

    /** Sets the personal background (an image file's path), or drops it with null. */
    fun setPersonalWallpaper(ctx: Context, path: String?) =
        prefs(ctx).edit().putString("wall_personal", path).apply()

    /** Which customer theme is currently active (defaults to the first one enrolled). */
    fun activeCustomer(ctx: Context): String? {
        val all = Enrollments.all(ctx)
        if (all.isEmpty()) return null
        val sel = prefs(ctx).getString("active_tenant", null)
        // A stale or missing selection, such as an unenrolled tenant, falls back to the first
        // enrolment rather than returning null.
        return all.firstOrNull { it.tenant == sel }?.tenant ?: all.first().tenant
    }

    /**
     * apply writes to disk asynchronously, but later reads in this process already see the new
     * value.
     */
    fun setActiveCustomer(ctx: Context, tenant: String) =
        prefs(ctx).edit().putString("active_tenant", tenant).apply()

    fun hasCorporate(ctx: Context): Boolean = corporate(ctx) != null

    /**
     * Active palette: the customer theme when "corporate" is picked and resolvable; else the
     * picked built-in, falling back to Midnight.
     */
    fun active(ctx: Context): Palette {
        val stored = prefs(ctx).getString(KEY, MIDNIGHT.key)
        // Corporate is tried first, so it wins only when picked and resolvable. A picked but
        // unresolvable "corporate" matches no built-in and ends at Midnight, while the stored key
        // is kept so branding applies once it becomes resolvable.
        if (prefs(ctx).getString(KEY, null) == "corporate") corporate(ctx)?.let { return it }
        return BUILTINS.firstOrNull { it.key == stored }
            ?: corporate(ctx)?.takeIf { stored == "corporate" }
            ?: MIDNIGHT
    }

    fun set(ctx: Context, key: String) = prefs(ctx).edit().putString(KEY, key).apply()

    /** Which theme is picked (possibly the "corporate" entry, even if not resolvable yet). */
    fun currentKey(ctx: Context): String = prefs(ctx).getString(KEY, MIDNIGHT.key) ?: MIDNIGHT.key

    /**
     * The shared background drawable: a radial gradient from bg0 at the centre out to bg2.
     * A fresh instance is built on every call.
     */
    fun background(p: Palette): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        gradientType = GradientDrawable.RADIAL_GRADIENT
        // The radius is in pixels and is not scaled by screen density.
        gradientRadius = 1400f
        // The centre is at half the width and 42% of the height, slightly above the middle.
        setGradientCenter(0.5f, 0.42f)
        // The order runs from the centre outward: bg0 in the middle, bg2 at the edge.
        colors = intArrayOf(p.bg0, p.bg1, p.bg2)
    }
}
