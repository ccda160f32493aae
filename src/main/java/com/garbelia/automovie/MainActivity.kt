/*
 * Shows the site in a WebView once the user is signed in. onCreate themes the screen, turns on
 * JavaScript, DOM storage and cookies, and installs a WebViewClient and the Bridge before it loads
 * the page Nav.last returns. The client shows loading_box while a page loads and err_box when the
 * main frame fails to load. It saves each finished URL through Nav.save, and it returns to
 * LoginActivity when a site URL with /login in its path starts. The page reaches Bridge as
 * window.Android, and each Bridge call runs on the UI thread.
 */
package com.garbelia.automovie

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat

// 主界面：登录后在 WebView 里打开站点。
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var loading: View
    private lateinit var errBox: View

    /**
     * Sets every themed colour outright from one palette, so a later call from Bridge.setTheme
     * repaints the whole screen. The light flag makes the system-bar icons dark.
     */
    private fun applyTheme(p: Theme.Palette) {
        (web.parent as View).setBackgroundColor(p.bg); web.setBackgroundColor(p.bg)
        window.statusBarColor = p.bg; window.navigationBarColor = p.bg
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = p.light
            isAppearanceLightNavigationBars = p.light
        }
        loading.setBackgroundColor(p.card); errBox.setBackgroundColor(p.card)
        findViewById<TextView>(R.id.tv_loading).setTextColor(p.ink)
        findViewById<TextView>(R.id.tv_err_msg).setTextColor(p.bad)
        findViewById<View>(R.id.btn_retry).backgroundTintList = ColorStateList.valueOf(p.accent)
        findViewById<TextView>(R.id.btn_reload).apply { backgroundTintList = ColorStateList.valueOf(p.fab); setTextColor(p.ink) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web); loading = findViewById(R.id.loading_box); errBox = findViewById(R.id.err_box)
        applyTheme(Theme.palette(this))

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        // The page can call only the Bridge methods marked @JavascriptInterface.
        web.addJavascriptInterface(Bridge(), "Android")
        web.webViewClient = object : WebViewClient() {
            // Only this app's own site counts: a /login path on another host keeps loading. Only
            // the path is checked, so a query string makes no difference.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // 站点把掉了会话的页面送去 /login：回登录页，有存的凭据会静默重登。
                if (url != null && url.startsWith(App.BASE_URL) && Uri.parse(url).path.orEmpty().contains("/login")) {
                    // With force = false, LoginActivity may sign in again with stored credentials.
                    // The return keeps the loading overlay off a screen that is finishing.
                    toLogin(getString(R.string.session_expired), force = false)
                    return
                }
                loading.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                loading.visibility = View.GONE
                // The next start reopens this URL through Nav.last.
                Nav.save(this@MainActivity, url)
            }

            override fun onReceivedError(view: WebView, req: WebResourceRequest, e: WebResourceError) {
                // Failures of images or scripts are ignored, so one broken asset does not cover
                // the page.
                if (!req.isForMainFrame) return
                loading.visibility = View.GONE
                // An empty description falls back to no_network. Any other description, for
                // example net::ERR_CONNECTION_REFUSED, is shown as it is.
                findViewById<TextView>(R.id.tv_err_msg).text = e.description?.toString().orEmpty().ifBlank { getString(R.string.no_network) }
                errBox.visibility = View.VISIBLE
            }
        }
        // Retry hides the panel before it reloads; the reload button leaves the panel as it is.
        findViewById<View>(R.id.btn_retry).setOnClickListener { errBox.visibility = View.GONE; web.reload() }
        findViewById<View>(R.id.btn_reload).setOnClickListener { web.reload() }

        // 升级后的首次启动先清掉旧页面缓存。
        if (Boot.isFirstRunAfterUpdate(this)) web.clearCache(true)
        web.loadUrl(Nav.last(this))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one. MainTest shows that a second call in the
        // same process sends no request.
        Updater.checkAsync(this)
    }

    /**
     * finish() keeps back from returning to a page whose session is gone.
     */
    private fun toLogin(msg: String, force: Boolean) {
        startActivity(Intent(this, LoginActivity::class.java)
            .putExtra(LoginActivity.EXTRA_MSG, msg).putExtra(LoginActivity.EXTRA_FORCE_FORM, force))
        finish()
    }

    /** 页面通过 window.Android 调用的三件事，都在 UI 线程上做。 */
    inner class Bridge {
        /**
         * Clears the stored credentials, the saved page and the cookies, so the next sign-in
         * starts from the form and lands on the default page.
         */
        @JavascriptInterface fun logout() = runOnUiThread {
            Store.clear(this@MainActivity); Nav.clear(this@MainActivity)
            CookieManager.getInstance().removeAllCookies(null)
            toLogin(getString(R.string.logout), force = true)
        }

        /**
         * The palette is read back from Theme instead of being worked out from mode, because
         * LoginTest shows that an unknown mode leaves the stored one unchanged.
         */
        @JavascriptInterface fun setTheme(mode: String) = runOnUiThread {
            Theme.setMode(this@MainActivity, mode)
            applyTheme(Theme.palette(this@MainActivity))
        }

        @JavascriptInterface fun checkUpdate() = runOnUiThread { Updater.downloadLatest(this@MainActivity) }
    }
}
