package com.garbelia.automovie

import android.app.Application

// 服务器地址写死在这里，不让人填。
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        val BASE_URL = "https://app.example"
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App
            private set
    }
}
