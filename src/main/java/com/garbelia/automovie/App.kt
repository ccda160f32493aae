package com.garbelia.automovie

import android.app.Application

// 服务器地址写死在这里，不让人填。
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        /** The system property automovie.base_url points the app at another server (the stand-in site in stubs/). */
        val BASE_URL = System.getProperty("automovie.base_url") ?: "https://app.example"
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App
            private set
    }
}
