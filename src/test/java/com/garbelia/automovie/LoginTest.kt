/*
 * Checks LoginActivity under Robolectric against TestSite. launch builds the activity from a
 * launcher intent, tap fills both fields and clicks login, and done waits until the button is
 * enabled again, which marks the end of each attempt. The tests cover the task-root check and the
 * theme at launch, what a form sign-in stores, the error shown for each failed reply, silent
 * sign-in with stored credentials, the message and force-form extras, and the sun-based theme.
 */
package com.garbelia.automovie

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.waitFor

class LoginTest : AppTest() {
    private val launcher get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LoginActivity::class.java)
    private fun launch(intent: Intent = launcher) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * waitFor returns false after ten seconds, so assertTrue(done()) also fails when an attempt
     * never ends.
     */
    private fun LoginActivity.done() = waitFor { findViewById<View>(R.id.btn_login).isEnabled }
    private fun LoginActivity.bg() = (findViewById<View>(R.id.login_root).background as ColorDrawable).color
    private fun LoginActivity.tap(user: String, pass: String) {
        findViewById<TextView>(R.id.et_user).text = user; findViewById<TextView>(R.id.et_pass).text = pass
        findViewById<View>(R.id.btn_login).performClick()
    }
    private fun signedIn() = TestSite.reply(200, """{"username":"alice","role":"admin"}""", "Set-Cookie" to "sid=abc; Path=/")

    @Test fun launcherOpensTheThemedLoginScreenOnceATask() {
        Theme.setMode(app, "dark")
        val a = launch()
        assertFalse(a.isFinishing)
        assertEquals("版本 1.261016.1523 (18)", a.text(R.id.tv_ver))
        assertEquals(Theme.DARK.bg, a.bg())
        // A second launcher start, in a task whose root is another activity, must finish during
        // create, so only one login screen stays in the task.
        val extra = Robolectric.buildActivity(LoginActivity::class.java, launcher)
        shadowOf(extra.get()).setIsTaskRoot(false)
        assertTrue(extra.create().get().isFinishing)
    }

    @Test fun signInWithTheFormSavesTheCredentialsAndOpensTheMainScreen() {
        TestSite.answer = { signedIn() }
        val a = launch()
        // The padded account is sent and stored as alice, which shows that the form trims it.
        a.tap(" alice ", "pw")
        val btn = a.findViewById<Button>(R.id.btn_login)
        // Checked before the reply is handled: the button stays disabled and relabelled while the
        // request runs.
        assertFalse(btn.isEnabled)
        assertEquals(a.getString(R.string.logging_in), btn.text.toString())
        assertTrue(waitFor { a.isFinishing })
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // single() also proves that no second request was made.
        val (call, _, body) = TestSite.seen.single()
        assertEquals("POST /api/login", call)
        JSONObject(body).let { assertEquals("alice" to "pw", it.getString("username") to it.getString("password")) }
        assertEquals("alice" to "pw", Store.user(app) to Store.pass(app))
        assertEquals("sid=abc", CookieManager.getInstance().getCookie(App.BASE_URL))
        // Tink keeps the prefs' keysets encrypted by the keystore's master key (an EncryptedKeyset
        // message, field 2, starts 0x12) and only falls back to plain keysets (0x08) when it fails.
        val keysets = app.getSharedPreferences("auth", 0).all.filterKeys { it.endsWith("_keyset__") }.values
        assertTrue(keysets.isNotEmpty() && keysets.all { (it as String).startsWith("12") })
    }

    @Test fun signInErrorsShowWhatWentWrong() {
        val a = launch()
        a.tap("", "pw")
        assertEquals("账号和密码都要填", a.text(R.id.tv_err))
        assertTrue(TestSite.seen.isEmpty())
        // The expected text is org.json's own message for "oops", so the screen shows the parser's
        // message unchanged.
        val unreadable = runCatching { JSONObject("oops") }.exceptionOrNull()!!.message!!
        // Each pair is a site reply and the error text it must produce, tried one after another on
        // the same screen.
        for ((answer, shown) in listOf(
            { TestSite.reply(401) } to a.getString(R.string.bad_credentials),
            { TestSite.reply(204) } to "服务器没有下发会话",
            { TestSite.reply(503) } to "服务器返回 503",
            { TestSite.reply(200, "oops", "Set-Cookie" to "sid=1") } to unreadable,
        )) {
            TestSite.answer = { answer() }
            a.tap("alice", "pw")
            assertTrue(a.done())
            assertEquals(shown, a.text(R.id.tv_err))
        }
        assertNull(shadowOf(a).nextStartedActivity)

        // Signed in, but the credentials can't be stored: no folder for the prefs file.
        Store.has(app)
        File(app.dataDir, "shared_prefs").apply { deleteRecursively(); writeText("") }
        TestSite.answer = { signedIn() }
        a.tap("alice", "pw")
        assertTrue(a.done())
        // The site accepted the sign-in, yet the screen stays on this error and starts nothing.
        assertEquals("本机存不住登录信息(E0)", a.text(R.id.tv_err))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun storedCredentialsSignInSilentlyAndA401ClearsThem() {
        Store.save(app, "alice", "old")
        TestSite.answer = { TestSite.reply(401) }
        // The launch alone triggers the silent sign-in, and the form shows the stored account.
        val a = launch()
        assertEquals("alice", a.text(R.id.et_user))
        assertTrue(a.done())
        assertEquals("old", JSONObject(TestSite.seen.single()[2]).getString("password"))
        // A 401 on stored credentials deletes them, so the next start shows the form.
        assertFalse(Store.has(app))
        assertEquals(a.getString(R.string.bad_credentials), a.text(R.id.tv_err))
    }

    @Test fun aMessageShowsAtOnceAndForceFormSkipsSilentSignIn() {
        Store.save(app, "alice", "old")
        // force = true shows the form with the message and sends nothing, even though credentials
        // are stored.
        val a = launch(launcher.putExtra(LoginActivity.EXTRA_MSG, "再见").putExtra(LoginActivity.EXTRA_FORCE_FORM, true))
        assertEquals("再见", a.text(R.id.tv_err))
        assertTrue(TestSite.seen.isEmpty())
        // A 401 on a typed password leaves the stored pair alone.
        TestSite.answer = { TestSite.reply(401) }
        a.tap("alice", "typo")
        assertTrue(a.done())
        assertTrue(Store.has(app))
    }

    @Test fun themeIsLightBetweenSunriseAndSunsetUnlessChosen() {
        // The zone is fixed and the minute is 30, so hour h means h:30 local time. The month uses
        // Calendar's zero-based constants.
        fun at(month: Int, h: Int) = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).apply { set(2026, month, 21, h, 30, 0) }
        // At (27.83, 112.94) on 21 June the sun rises at about 05:32 and sets at about 19:27 (UTC+8);
        // on 21 December at about 07:15 and 17:37 (NOAA's formula).
        Theme.sun(at(Calendar.JUNE, 12)).let { assertEquals(5.54, it.first, 0.05); assertEquals(19.45, it.second, 0.05) }
        // Results are in decimal hours; for example, 17.62 is about 17:37.
        Theme.sun(at(Calendar.DECEMBER, 12)).let { assertEquals(7.25, it.first, 0.05); assertEquals(17.62, it.second, 0.05) }
        // In June, 05:30 comes before sunrise (05:32) and 19:30 after sunset (19:27), so both are
        // false, while 06:30 and 18:30 fall in daytime.
        assertEquals(listOf(false, true, true, false), listOf(5, 6, 18, 19).map { Theme.isDaytime(at(Calendar.JUNE, it)) })
        // In December, 06:30 comes before 07:15 and 18:30 after 17:37, which leaves only 07:30 as
        // daytime.
        assertEquals(listOf(false, true, false), listOf(6, 7, 18).map { Theme.isDaytime(at(Calendar.DECEMBER, it)) })

        Theme.setMode(app, "light")
        // An unknown mode is ignored, so the chosen light mode stays and overrides the clock.
        Theme.setMode(app, "sepia")
        assertEquals("light", Theme.mode(app))
        assertEquals(Theme.LIGHT.bg, launch().bg())
    }
}
