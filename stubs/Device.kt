// The start, standing in for an Android device: starts the stand-in site (Site.kt), points the app at
// it, then runs the app under Robolectric as Android's launcher does (ACTION_MAIN + CATEGORY_LAUNCHER
// to LoginActivity, with the keystore stand-in registered). Given an account and password it types
// them into the form and taps the login button; then it prints which screen shows and what it shows.
// Usage: mvn -q test-compile exec:exec@start -Dstart.args="USERS RELEASE [ACCOUNT PASSWORD]"
package stubs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.garbelia.automovie.App
import com.garbelia.automovie.LoginActivity
import com.garbelia.automovie.MainActivity
import com.garbelia.automovie.R
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

fun main(args: Array<String>) {
    val site = Site(0, File(args[0]), File(args[1])).apply { start() }
    System.setProperty("automovie.base_url", "http://127.0.0.1:${site.listeningPort}")
    System.setProperty("device.account", args.getOrElse(2) { "" })
    System.setProperty("device.password", args.getOrElse(3) { "" })
    val r = JUnitCore.runClasses(Device::class.java)
    r.failures.forEach { println(it.trace) }
    site.stop()
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}

/** Runs the main looper until [done] holds, for [ms] at most (the tests wait with it too). */
fun waitFor(ms: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    return done()
}

@RunWith(RobolectricTestRunner::class)
class Device {
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun print(a: Activity) = println("screen: ${a.javaClass.simpleName}\n  " + texts(a.window.decorView).joinToString("\n  "))

    @Test fun start() {
        AndroidKeyStore.register()
        println("app at ${App.BASE_URL}")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.garbelia.automovie", LoginActivity::class.java.name)
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        val account = System.getProperty("device.account").orEmpty()
        if (account.isNotEmpty()) {
            login.findViewById<TextView>(R.id.et_user).text = account
            login.findViewById<TextView>(R.id.et_pass).text = System.getProperty("device.password")
            login.findViewById<View>(R.id.btn_login).performClick()
        }
        waitFor(20_000) { login.findViewById<View>(R.id.btn_login).isEnabled }
        val next = shadowOf(login).nextStartedActivity
        if (next == null) return print(login)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        print(main)
        println("  WebView loads: " + shadowOf(main.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        waitFor(20_000) { ShadowDialog.getLatestDialog() != null }
        val d: Dialog = ShadowDialog.getLatestDialog() ?: return println("no update offered")
        println("dialog:\n  " + texts(d.window!!.decorView).joinToString("\n  "))
    }
}
