/*
 * Checks a version endpoint on App.BASE_URL and, when a newer build with a download link exists,
 * fetches, verifies and installs it. checkAsync and downloadLatest both fetch the version JSON on
 * the background executor and then switch to the UI thread. checkAsync asks the user first, while
 * downloadLatest goes straight to download. download streams the package into the app cache on the
 * same executor and checks its digest. install then either sends the user to the unknown-sources
 * setting or opens the system package installer through a FileProvider URI.
 */
package com.garbelia.automovie

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 应用内更新器。
 *   - checkAsync：静默查版本，有新版弹窗；6h 节流。
 *   - downloadLatest：手动入口，直接去下安装包（无视节流）。
 * 下完校验 sha256，再交系统安装器。
 */
object Updater {
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms between automatic checks.
     */
    private const val ASK_GAP_MS = 6 * 60 * 60 * 1000L  // 6h
    /**
     * Start time of the last automatic check. It starts at 0, so the first call always passes. It
     * is set before fetching, so a failed or up-to-date check still starts a full window.
     */
    @Volatile private var lastAsk = 0L
    /**
     * A single worker thread, so fetches and downloads run one after another in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()

    /** 静默检查 + 有新版 → 弹窗（有 url 才弹）。 */
    fun checkAsync(act: Activity) {
        val now = System.currentTimeMillis()
        // For example, a call three hours after the last started check returns without doing
        // anything.
        if (now - lastAsk < ASK_GAP_MS) return
        lastAsk = now
        io.execute {
            val j = fetch() ?: return@execute
            // A missing version_code reads as 0, which is never newer than a valid Android version
            // code.
            if (j.optInt("version_code", 0) <= BuildConfig.VERSION_CODE) return@execute
            val url = j.optString("url")
            if (url.isBlank()) return@execute
            // The activity may have closed while the fetch was running.
            act.runOnUiThread { if (!act.isFinishing) prompt(act, j) }
        }
    }

    /** 手动入口：直接下载，无视节流。 */
    fun downloadLatest(act: Activity) {
        io.execute {
            val j = fetch() ?: return@execute
            // There is no version comparison here, so whatever the endpoint lists is downloaded.
            act.runOnUiThread { if (!act.isFinishing) download(act, j) }
        }
    }

    /**
     * Any non-2xx status, network error or unparseable body yields null, and callers then silently
     * stop.
     */
    private fun fetch(): JSONObject? = try {
        val c = URL(App.BASE_URL + "/api/mobile/app_version").openConnection() as HttpURLConnection
        c.connectTimeout = 10000; c.readTimeout = 15000
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("X-Requested-With", "XMLHttpRequest")
        // Sends the WebView's cookies for the base URL, so the endpoint sees the same login
        // session.
        CookieManager.getInstance().getCookie(App.BASE_URL)?.let { c.setRequestProperty("Cookie", it) }
        val code = c.responseCode
        if (code !in 200..299) null else JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    } catch (e: Exception) { null }

    private fun prompt(act: Activity, j: JSONObject) {
        val vn = j.optString("version_name")
        val notes = j.optString("notes")
        // Bytes to MiB: 15728640 / 1048576 = 15.0, shown as "15.0 MB". A size of 0 or a missing
        // size leaves that line out.
        val mb = j.optLong("size", 0) / 1048576.0
        val forced = j.optBoolean("force")
        val msg = buildString {
            if (notes.isNotBlank()) append(notes).append("\n\n")
            if (mb > 0) append("安装包 %.1f MB".format(mb))
        }
        val b = AlertDialog.Builder(act)
            .setTitle("有新版本 $vn")
            .setMessage(msg.ifBlank { "建议更新到最新版本" })
            .setPositiveButton("现在更新") { _, _ -> download(act, j) }
        // A forced update has no dismiss button and cannot be cancelled, so updating is the only
        // way to close the dialog.
        if (!forced) b.setNegativeButton("以后再说", null)
        b.setCancelable(!forced).show()
    }

    private fun download(act: Activity, j: JSONObject) {
        val url = j.optString("url")
        // Lowercased to match the lowercase hex that sha256() produces.
        val want = j.optString("sha256").lowercase()
        val prog = AlertDialog.Builder(act).setTitle("正在下载")
            .setMessage("请保持网络畅通…").setCancelable(false).show()
        io.execute {
            var apk: File? = null
            var err: String? = null
            try {
                // Clearing the directory first means only the newest package stays in the cache.
                val dir = File(act.cacheDir, "apk").apply { mkdirs() }
                dir.listFiles()?.forEach { it.delete() }   // 清旧包，只留这一个
                val f = File(dir, "update-${j.optInt("version_code")}.apk")
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 15000; c.readTimeout = 60000
                c.inputStream.use { ins -> f.outputStream().use { ins.copyTo(it, 65536) } }
                val got = sha256(f)
                // A blank or mismatched digest deletes the file and reports an error. Only a
                // matching digest is passed on to install.
                if (want.isBlank()) { err = "缺少安装包校验信息，暂时无法更新"; f.delete() }
                else if (got != want) { err = "安装包校验不通过（可能没下完），请重试"; f.delete() }
                else apk = f
            } catch (e: Exception) { err = "下载失败：" + (e.message ?: "网络错误") }
            act.runOnUiThread {
                // The activity may already be gone by the time the download finishes; then nothing
                // more is shown on it.
                runCatching { prog.dismiss() }
                if (act.isFinishing || act.isDestroyed) return@runOnUiThread
                if (apk != null) install(act, apk!!)
                else AlertDialog.Builder(act).setTitle("更新没完成").setMessage(err ?: "未知错误")
                    .setPositiveButton("知道了", null).show()
            }
        }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { ins ->
            val buf = ByteArray(65536); var n: Int
            // read returns -1 at end of stream, which ends the loop.
            while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun install(act: Activity, apk: File) {
        // From API 26 on, installing needs a per-app permission. Without it, the user must grant
        // it in settings and then start the update again, which downloads the package again.
        if (Build.VERSION.SDK_INT >= 26 && !act.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(act).setTitle("需要一次授权")
                .setMessage("系统要求先允许本应用安装更新。点确定去打开那个开关，回来再点一次更新。")
                .setPositiveButton("去设置") { _, _ ->
                    runCatching {
                        act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${act.packageName}")))
                    }
                }
                .setNegativeButton("取消", null).show()
            return
        }
        // The authority is the package name plus ".fileprovider".
        val uri = FileProvider.getUriForFile(act, act.packageName + ".fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { act.startActivity(intent) }
    }
}
