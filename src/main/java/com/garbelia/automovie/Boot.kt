/*
 * Compares the saved version code with the build's and stores the new one on a mismatch; a fresh
 * install, with -1 saved, counts too. The answer is cached, so later calls in the process repeat
 * it.
 */
package com.garbelia.automovie

import android.content.Context

// 记下的版本号与当前不同即为升级后的首次启动；结果在进程内缓存。
object Boot {
    private const val K_VC = "vc"
    @Volatile private var cached: Boolean? = null

    fun isFirstRunAfterUpdate(ctx: Context): Boolean {
        cached?.let { return it }
        val sp = ctx.applicationContext.getSharedPreferences("boot", Context.MODE_PRIVATE)
        val last = sp.getInt(K_VC, -1)
        val now = BuildConfig.VERSION_CODE
        val isFirst = last != now
        if (isFirst) sp.edit().putInt(K_VC, now).commit()
        cached = isFirst
        return isFirst
    }
}
