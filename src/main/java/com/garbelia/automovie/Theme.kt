/*
 * Picks a light or dark palette. The mode is read from private preferences on every call. "light"
 * and "dark" force a palette, and any other stored value, including the default "auto", goes to
 * isDaytime. That method compares the local clock with today's sunrise and sunset, which sun
 * computes for the fixed coordinates, so the result can change during a day.
 */
package com.garbelia.automovie

import android.content.Context
import java.util.Calendar
import kotlin.math.cos
import kotlin.math.sin

/**
 * 明暗主题。auto 模式下用经纬度(27.83,112.94)算出**今天的日出/日落时刻**，
 * 介于之间(白天)=浅色、否则(夜晚)=深色；也可手动选 light / dark。
 * 一份深色 Palette + 一份浅色 Palette。
 */
object Theme {

    /** 一份调色板（深/浅各一份）。 */
    class Palette(
        val bg: Int, val card: Int, val field: Int, val line: Int,
        val ink: Int, val muted: Int, val accent: Int, val bad: Int, val fab: Int,
        /** true=浅色；false=深色 */
        val light: Boolean,
    )

    // 深色
    val DARK = Palette(
        bg = 0xFF0B0E14.toInt(), card = 0xFF151922.toInt(),
        field = 0xFF1D2230.toInt(), line = 0x1AFFFFFF,
        ink = 0xFFEEF1F6.toInt(), muted = 0xFF8F98A8.toInt(),
        accent = 0xFF7C8CFF.toInt(), bad = 0xFFF2686B.toInt(),
        fab = 0xCC1D2230.toInt(), light = false,
    )
    /** 浅色 */
    val LIGHT = Palette(
        bg = 0xFFF3F4F7.toInt(), card = 0xFFFFFFFF.toInt(),
        field = 0xFFEEF0F4.toInt(), line = 0x1F0F141E,
        ink = 0xFF141821.toInt(), muted = 0xFF5B6372.toInt(),
        accent = 0xFF5563E8.toInt(), bad = 0xFFC03030.toInt(),
        fab = 0xCCFFFFFF.toInt(), light = true,
    )

    private const val PREF = "am_theme"; private const val KEY = "mode"

    /** 当前模式：auto=按日出日落｜light｜dark */
    fun mode(c: Context): String = c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "auto") ?: "auto"
    fun setMode(c: Context, m: String) {
        // Unknown mode strings are ignored without error.
        if (m != "auto" && m != "light" && m != "dark") return
        // Skips the write when the stored mode already matches.
        if (m == mode(c)) return
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, m).apply()
    }

    /** 此刻是否浅色 */
    fun isLight(c: Context): Boolean = when (mode(c)) {
        "light" -> true; "dark" -> false
        else -> isDaytime(Calendar.getInstance()) // auto：按日出日落
    }

    /** 固定经纬度 */
    private const val LAT = 27.83
    private const val LON = 112.94

    /** 当前是否白天：now 在今日日出~日落之间就是 true。 */
    fun isDaytime(now: Calendar): Boolean {
        val (rise, set) = sun(now)
        // Hour as a fraction, for example 18:30 gives 18.5.
        val t = now[Calendar.HOUR_OF_DAY] + now[Calendar.MINUTE] / 60.0
        return t >= rise && t < set
    }

    /** 今日日出/日落的本地时刻(小时，浮点)。
     *  POLAR_RISE/SET（6/18）：太阳到不了地平线时退回这两个值。 */
    private const val POLAR_RISE = 6.0
    private const val POLAR_SET = 18.0
    fun sun(now: Calendar): Pair<Double, Double> {
        val day = now[Calendar.DAY_OF_YEAR]
        // Longitude in hours, 112.94 / 15 ≈ 7.529.
        val lngHour = LON / 15.0
        val rad = 0.017453292519943295
        // Offset of the calendar's zone at that instant, in hours, with daylight saving included.
        // For example, UTC+8 gives 8.0.
        val tzOffset = now.timeZone.getOffset(now.timeInMillis) / 3_600_000.0
        fun at(isRise: Boolean): Double {
            // Approximate day number at 6:00 or 18:00 local solar time. For example, day 100 gives
            // a rise value of 100 + (6 − 7.529) / 24 ≈ 99.936.
            val t = day + ((if (isRise) 6 else 18) - lngHour) / 24.0
            val M = 0.9856 * t - 3.289
            var L = M + 1.916 * sin(M * rad) + 0.02 * sin(2 * M * rad) + 282.634
            // Wraps into [0, 360) even when the remainder is negative.
            L = ((L % 360) + 360) % 360
            var R = Math.atan(0.91764 * Math.tan(L * rad)) / rad
            R = ((R % 360) + 360) % 360
            val Lquad = Math.floor(L / 90.0) * 90.0; val Rquad = Math.floor(R / 90.0) * 90.0
            // Shifts right ascension into the same 90° quadrant as L, then converts degrees to
            // hours.
            R = (R + (Lquad - Rquad)) / 15.0
            val sinDec = 0.39782 * sin(L * rad)
            val cosDec = cos(Math.asin(sinDec))
            val cosH = (cos(90.833 * rad) - sinDec * sin(LAT * rad)) / (cosDec * cos(LAT * rad))
            // A cosH outside [−1, 1] means the sun does not cross the horizon that day, so the
            // 6/18 fallback is used.
            if (cosH > 1.0 || cosH < -1.0) return if (isRise) POLAR_RISE else POLAR_SET
            // Rise uses 360 minus the hour angle so that it falls before solar noon.
            val H = (if (isRise) 360.0 - Math.acos(cosH) / rad else Math.acos(cosH) / rad) / 15.0
            val T = H + R - 0.06571 * t - 6.622
            val UTC = T - lngHour
            var local = (UTC + tzOffset) % 24.0
            // The second modulo keeps negative results inside [0, 24).
            local = (local + 24.0) % 24.0
            return local
        }
        return Pair(at(true), at(false))
    }

    /** 当前该用的调色板（浅 / 深）。 */
    fun palette(c: Context): Palette = if (isLight(c)) LIGHT else DARK
}
