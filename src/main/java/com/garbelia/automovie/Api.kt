/*
 * Sends the username and password as JSON to the login endpoint and turns the reply into a
 * LoginResult. Every request goes through open, which applies the base URL, timeouts and JSON
 * headers. A 2xx reply counts as success only when it also sets cookies, which are copied into the
 * WebView CookieManager.
 */
package com.garbelia.automovie

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Api {
    private fun open(path: String, method: String): HttpURLConnection =
        (URL(App.BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Requested-With", "XMLHttpRequest")
        }

    fun login(user: String, pass: String): LoginResult {
        var c: HttpURLConnection? = null
        return try {
            c = open("/api/login", "POST")
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(JSONObject().put("username", user).put("password", pass).toString().toByteArray()) }

            // A 401 becomes BadCredentials, so callers can tell a wrong password from other
            // failures; any other non-2xx code, such as 500, becomes Error with that code.
            when (val code = c.responseCode) {
                401 -> LoginResult.BadCredentials
                in 200..299 -> {
                    // 必须真的收到会话 cookie 才算成功
                    val cookies = c.headerFields["Set-Cookie"] ?: emptyList()
                    if (cookies.isEmpty()) LoginResult.Error("服务器没有下发会话")
                    else {
                        val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                        cookies.forEach { CookieManager.getInstance().setCookie(App.BASE_URL, it) }
                        // Name and role come from the reply body and fall back to the typed name
                        // and "operator".
                        LoginResult.Ok(j.optString("username", user), j.optString("role", "operator"))
                    }
                }
                else -> LoginResult.Error("服务器返回 $code")
            }
        } catch (e: Exception) {
            // Network and body parse failures also end here as an Error.
            LoginResult.Error(e.message ?: "网络错误")
        } finally { c?.disconnect() }
    }
}
