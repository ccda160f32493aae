/*
 * Keeps one user and password pair in encrypted preferences, reached only through sp. The first
 * call to any accessor builds the master key and the encrypted file. Later calls reuse the cached
 * instance. Writes use commit, so the Boolean reports whether the write reached disk.
 */
package com.garbelia.automovie

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** 把账号密码写进系统加密存储（EncryptedSharedPreferences，Android Keystore）。commit 同步落盘。 */
object Store {
    private const val FILE = "auth"
    private const val K_USER = "u"
    private const val K_PASS = "p"

    /**
     * Volatile, so a store published by one thread is seen by others on the lock-free fast path.
     */
    @Volatile private var cached: SharedPreferences? = null

    private fun sp(ctx: Context): SharedPreferences {
        cached?.let { return it }
        synchronized(this) {
            // The second check inside the lock stops two threads that both missed the cache from
            // creating the store twice.
            cached?.let { return it }
            val key = MasterKey.Builder(ctx.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val v = EncryptedSharedPreferences.create(
                ctx.applicationContext, FILE, key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
            cached = v
            return v
        }
    }

    /** commit() 同步写；失败返回 false。 */
    fun save(ctx: Context, user: String, pass: String): Boolean =
        sp(ctx).edit().putString(K_USER, user).putString(K_PASS, pass).commit()

    fun user(ctx: Context): String? = sp(ctx).getString(K_USER, null)
    fun pass(ctx: Context): String? = sp(ctx).getString(K_PASS, null)
    /**
     * A blank value counts as missing, so a saved empty user or password makes this false.
     */
    fun has(ctx: Context): Boolean = !user(ctx).isNullOrBlank() && !pass(ctx).isNullOrBlank()
    fun clear(ctx: Context): Boolean = sp(ctx).edit().clear().commit()
}
