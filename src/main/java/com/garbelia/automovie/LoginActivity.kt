/*
 * Shows the login form and runs each attempt on one background thread, posting the result back to
 * the UI thread. On start it shows the form, or fills in the name and logs in silently when
 * credentials are stored and the form is not forced. Success saves the credentials and opens
 * MainActivity, while stored credentials the server rejects are wiped.
 */
package com.garbelia.automovie

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LoginActivity : AppCompatActivity() {

    /**
     * A single worker, so queued logins run one after another, never in parallel.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var etUser: EditText
    private lateinit var etPass: EditText
    private lateinit var btn: Button
    private lateinit var err: TextView

    private fun applyTheme(p: Theme.Palette) {
        findViewById<View>(R.id.login_root).setBackgroundColor(p.bg)
        window.statusBarColor = p.bg; window.navigationBarColor = p.bg
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = p.light
            isAppearanceLightNavigationBars = p.light
        }
        findViewById<TextView>(R.id.tv_title).setTextColor(p.ink)
        findViewById<TextView>(R.id.tv_sub).setTextColor(p.muted)
        findViewById<TextView>(R.id.tv_ver).setTextColor(p.muted)
        err.setTextColor(p.bad)
        // The stroke is one dp in pixels, at least 1: at density 0.75 the width truncates to 0 and
        // is raised to 1.
        val dp = resources.displayMetrics.density
        for (e in listOf(etUser, etPass)) {
            (e.background?.mutate() as? GradientDrawable)?.let {
                it.setColor(p.field); it.setStroke((1 * dp).toInt().coerceAtLeast(1), p.line)
            }
            e.setTextColor(p.ink); e.setHintTextColor(p.muted)
        }
        btn.backgroundTintList = ColorStateList.valueOf(p.accent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the launcher starts a new copy on top of a task that is already running, this copy
        // closes at once and the existing task shows instead.
        if (!isTaskRoot && intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true && Intent.ACTION_MAIN == intent?.action) { finish(); return }
        setContentView(R.layout.activity_login)

        etUser = findViewById(R.id.et_user); etPass = findViewById(R.id.et_pass)
        btn = findViewById(R.id.btn_login); err = findViewById(R.id.tv_err)
        applyTheme(Theme.palette(this))
        findViewById<TextView>(R.id.tv_ver).text = "版本 ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

        intent.getStringExtra(EXTRA_MSG)?.let { show(it) }

        btn.setOnClickListener { submit(etUser.text.toString().trim(), etPass.text.toString()) }

        // 要求显示表单时不自动登录；否则有已存凭据就静默登录。
        if (!intent.getBooleanExtra(EXTRA_FORCE_FORM, false) && Store.has(this)) {
            etUser.setText(Store.user(this))
            // The !! relies on Store.has having found both values, and silent marks them as stored
            // ones so a rejection can clear them.
            submit(Store.user(this)!!, Store.pass(this)!!, silent = true)
        }
    }

    private fun submit(user: String, pass: String, silent: Boolean = false) {
        if (user.isBlank() || pass.isBlank()) { show("账号和密码都要填"); return }
        // Disabling the button before the work is queued stops a second tap from queuing another
        // login.
        setBusy(true)
        io.execute {
            val r = Api.login(user, pass)
            runOnUiThread {
                setBusy(false)
                when (r) {
                    is LoginResult.Ok -> {
                        // 存不住凭据就当场报错，不进主界面。
                        if (!Store.save(this, user, pass)) {
                            show("本机存不住登录信息(E0)")
                            return@runOnUiThread
                        }
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                    is LoginResult.BadCredentials -> {
                        // Only rejected stored credentials are cleared, so the next start shows
                        // the form instead of retrying them; a wrong typed password leaves the
                        // store as it is.
                        if (silent) Store.clear(this)
                        show(getString(R.string.bad_credentials))
                    }
                    is LoginResult.Error -> show(r.msg.ifBlank { getString(R.string.no_network) })
                }
            }
        }
    }

    override fun onDestroy() {
        // A login still queued runs to its end; the worker thread then stops.
        io.shutdown()
        super.onDestroy()
    }

    private fun setBusy(b: Boolean) {
        btn.isEnabled = !b
        btn.text = getString(if (b) R.string.logging_in else R.string.login)
    }

    private fun show(m: String) { err.text = m; err.visibility = View.VISIBLE }

    companion object {
        const val EXTRA_MSG = "msg"
        const val EXTRA_FORCE_FORM = "force_form"
    }
}
