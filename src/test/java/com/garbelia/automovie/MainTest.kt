/*
 * Drives MainActivity under Robolectric. open builds and shows the activity, and client and bridge
 * reach the WebViewClient and the window.Android object through the WebView's shadow, so tests
 * call them as the WebView and the page would. serve makes TestSite answer with a release JSON and
 * serve the package bytes at /dl. dialog polls the main looper until an AlertDialog with a given
 * title shows. The tests cover the loading and error panels, session loss, logout, a theme chosen
 * by the page, the cache clear after an update, and the update flow from offer to install intent,
 * including throttling, checksum failures, install permission and a finished activity.
 */
package com.garbelia.automovie

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.waitFor

class MainTest : AppTest() {
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val MainActivity.web get() = findViewById<WebView>(R.id.web)
    private val MainActivity.client get() = shadowOf(web).webViewClient
    private val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("Android") as MainActivity.Bridge
    private fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.bg() = ((web.parent as View).background as ColorDrawable).color
    private fun MainActivity.loginIntent(): Intent = shadowOf(this).nextStartedActivity.also {
        assertEquals(LoginActivity::class.java.name, it.component!!.className); assertTrue(isFinishing)
    }

    /**
     * Builds the request and error pair that the WebView would pass. Only isForMainFrame and the
     * description matter to MainActivity.
     */
    private fun failed(url: String, mainFrame: Boolean, what: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false; override fun hasGesture() = false
        override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    } to object : WebResourceError() { override fun getErrorCode() = -2; override fun getDescription() = what }

    private val apk = "a package".toByteArray()
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    /**
     * The default checksum is upper-case hex of apk, and the success tests expect it to pass, so
     * the app's comparison has to ignore case.
     */
    private fun serve(code: Int, url: String? = "/dl", sha256: String? = sha(apk).uppercase(), force: Boolean = false) {
        // A size of 15728640 bytes is 15 × 1048576, shown as "15.0 MB" in the offer.
        val v = JSONObject().put("version_code", code).put("version_name", "1.3").put("notes", "修了播放")
            .put("size", 15728640).put("force", force).put("url", url?.let { App.BASE_URL + it }).put("sha256", sha256)
        // /dl returns the package bytes, and every other path returns the release JSON.
        TestSite.answer = { if (it.uri == "/dl") TestSite.reply(200, String(apk)) else TestSite.reply(200, v.toString()) }
    }
    /**
     * A missing view gives the string "null", which never matches a title.
     */
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)?.text.toString()
    /** The dialog shown last, once its title is [title]; null when none comes. */
    private fun dialog(title: String, ms: Long = 10_000): AlertDialog? =
        if (waitFor(ms) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.text(androidx.appcompat.R.id.alertTitle) == title })
            ShadowDialog.getLatestDialog() as AlertDialog else null
    /**
     * peek leaves the intent queued so that the caller can still take it.
     */
    private fun MainActivity.installs() = waitFor { shadowOf(this).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }

    @Test fun mainScreenLoadsTheLastPageAndShowsLoadingAndErrors() {
        val a = open()
        assertTrue(a.web.settings.javaScriptEnabled)
        assertEquals(Theme.palette(app).bg, a.bg())
        // With nothing saved, the first page is /m/ under BASE_URL.
        assertEquals(App.BASE_URL + "/m/", shadowOf(a.web).lastLoadedUrl)
        val page = App.BASE_URL + "/m/v/7"
        a.client.onPageStarted(a.web, page, null)
        assertTrue(a.shows(R.id.loading_box))
        assertEquals(a.getString(R.string.entering), a.findViewById<TextView>(R.id.tv_loading).text.toString())
        a.client.onPageFinished(a.web, page)
        assertFalse(a.shows(R.id.loading_box))

        // An error in a sub-resource leaves the panel hidden.
        failed(page, false, "x").let { (req, e) -> a.client.onReceivedError(a.web, req, e) }
        assertFalse(a.shows(R.id.err_box))
        for ((what, shown) in listOf("net::ERR_CONNECTION_REFUSED" to "net::ERR_CONNECTION_REFUSED", "" to a.getString(R.string.no_network))) {
            failed(page, true, what).let { (req, e) -> a.client.onReceivedError(a.web, req, e) }
            assertTrue(a.shows(R.id.err_box))
            assertEquals(shown, a.findViewById<TextView>(R.id.tv_err_msg).text.toString())
        }
        a.findViewById<View>(R.id.btn_retry).performClick()
        assertFalse(a.shows(R.id.err_box))
        a.findViewById<View>(R.id.btn_reload).performClick()
        // There are two reloads: one from retry and one from the reload button.
        assertEquals(2, shadowOf(a.web).reloadInvocations)
        // A second activity opens the page that finished last, /m/v/7.
        assertEquals(page, shadowOf(open().web).lastLoadedUrl)
    }

    @Test fun theSiteSendingItsLoginPageEndsTheSession() {
        val a = open()
        a.client.onPageStarted(a.web, "https://elsewhere.example/login", null)
        assertFalse(a.isFinishing)
        // The query string does not matter, because the path contains /login.
        a.client.onPageStarted(a.web, App.BASE_URL + "/login?next=/m/", null)
        val i = a.loginIntent()
        assertEquals(a.getString(R.string.session_expired), i.getStringExtra(LoginActivity.EXTRA_MSG))
        assertFalse(i.getBooleanExtra(LoginActivity.EXTRA_FORCE_FORM, false))
    }

    @Test fun logoutFromThePageForgetsTheUserAndForcesTheForm() {
        Store.save(app, "alice", "pw")
        CookieManager.getInstance().setCookie(App.BASE_URL, "sid=abc")
        val a = open()
        // A page is saved first, so the test can see logout reset Nav.last to /m/.
        a.client.onPageFinished(a.web, App.BASE_URL + "/m/v/7")
        a.bridge.logout()
        val i = a.loginIntent()
        assertEquals(a.getString(R.string.logout), i.getStringExtra(LoginActivity.EXTRA_MSG))
        assertTrue(i.getBooleanExtra(LoginActivity.EXTRA_FORCE_FORM, false))
        assertFalse(Store.has(app))
        assertEquals(App.BASE_URL + "/m/", Nav.last(app))
        assertTrue(CookieManager.getInstance().getCookie(App.BASE_URL).isNullOrEmpty())
    }

    @Test fun thePageChoosesTheTheme() {
        Theme.setMode(app, "dark")
        val a = open()
        a.bridge.setTheme("light")
        assertEquals("light", Theme.mode(app))
        assertEquals(Theme.LIGHT.bg, a.bg())
    }

    @Test fun onlyTheFirstStartAfterAnUpdateClearsTheWebViewCache() {
        // The first start clears the cache. Resetting Boot's cached field does not bring the clear
        // back, so the first-run record outlives the process.
        assertTrue(shadowOf(open().web).wasClearCacheCalled())
        newProcess()
        assertFalse(shadowOf(open().web).wasClearCacheCalled())
    }

    @Test fun resumingOffersANewerVersionAndInstallsIt() {
        CookieManager.getInstance().setCookie(App.BASE_URL, "sid=abc")
        // Install permission is granted, so the positive button leads straight to the install
        // intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Version code 19 is above the app's own 18.
        serve(19)
        val a = open()
        val d = dialog("有新版本 1.3")!!
        // The sid cookie set in CookieManager goes out with the version request.
        assertEquals(listOf("GET /api/mobile/app_version", "sid=abc"), TestSite.seen.single().take(2))
        assertEquals("修了播放\n\n安装包 15.0 MB", d.text(android.R.id.message))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(a.installs())
        val i = shadowOf(a).nextStartedActivity
        // The package goes out through the app's FileProvider as a content URI with the
        // package-archive type and read access granted.
        assertEquals("content://com.garbelia.automovie.fileprovider", "${i.data!!.scheme}://${i.data!!.authority}")
        assertEquals("application/vnd.android.package-archive", i.type)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun updateChecksOfferOnlyANewerVersionWithAUrlEverySixHours() {
        val a = open()
        assertTrue(waitFor { TestSite.seen.size == 1 })
        // A second check in the same process sends nothing, so the count stays at one until
        // newProcess resets lastAsk.
        Updater.checkAsync(a)
        // Version 18 is not newer, and version 19 without a url has nothing to fetch, so neither
        // is offered even though each check is sent.
        for (version in listOf({ serve(18) }, { serve(19, url = null) })) {
            version()
            newProcess(); Updater.checkAsync(a)
            assertNull(dialog("有新版本 1.3", ms = 2000))
        }
        // Three requests: the first check plus one for each pass of the loop.
        assertEquals(3, TestSite.seen.size)
        serve(19, force = true)
        newProcess(); Updater.checkAsync(a)
        val d = dialog("有新版本 1.3")!!
        // A forced update has no cancel button, and its dialog cannot be dismissed.
        assertFalse(d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        assertFalse(shadowOf(d).isCancelable)
    }

    @Test fun manualUpdateChecksThePackageAndAsksForInstallPermission() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val a = open()
        val kept = File(a.cacheDir, "apk/update-18.apk")
        // A wrong checksum and a missing checksum each fail with their own message and leave no
        // package behind.
        for ((sha256, why) in listOf("0".repeat(64) to "安装包校验不通过（可能没下完），请重试", null to "缺少安装包校验信息，暂时无法更新")) {
            serve(18, sha256 = sha256)
            a.bridge.checkUpdate()
            assertEquals(why, dialog("更新没完成")!!.text(android.R.id.message))
            assertFalse(kept.exists())
            ShadowDialog.reset()
        }
        serve(18)
        a.bridge.checkUpdate()
        // Without install permission, a good package is kept but stops at the permission dialog,
        // and no install starts.
        dialog("需要一次授权")!!
        assertTrue(kept.exists())
        assertNull(shadowOf(a).nextStartedActivity)
        ShadowDialog.reset()
        // The gate holds the /dl reply so that the activity can finish mid-download. After that,
        // no permission dialog may appear.
        val gate = CountDownLatch(1)
        val served = TestSite.answer
        TestSite.answer = { if (it.uri == "/dl") gate.await(); served(it) }
        a.bridge.checkUpdate()
        dialog("正在下载")!!
        a.finish(); gate.countDown()
        assertNull(dialog("需要一次授权", ms = 2000))
    }
}
