/*
 * Keeps the last in-app page URL in preferences and returns it, or the start page if none is
 * saved.
 */
package com.garbelia.automovie

import android.content.Context
import android.content.SharedPreferences

// 记住用户最后停在哪个页面。
object Nav {
    private const val K_URL = "last"
    private const val K_VC = "vc"
    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("nav", Context.MODE_PRIVATE)

    fun save(ctx: Context, url: String?) {
        if (url.isNullOrBlank()) return
        // 外链和登录页不记：记住登录页会把人卡在登录页
        if (!url.startsWith(App.BASE_URL)) return
        if (url.contains("/login")) return
        sp(ctx).edit().putString(K_URL, url).putInt(K_VC, BuildConfig.VERSION_CODE).apply()
    }

    /**
     * With nothing saved, or after clear removed the entry, this gives BASE_URL followed by
     * START_PATH.
     */
    fun last(ctx: Context): String = sp(ctx).getString(K_URL, null) ?: (App.BASE_URL + BuildConfig.START_PATH)

    fun clear(ctx: Context) { sp(ctx).edit().remove(K_URL).apply() }
}
