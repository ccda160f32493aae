// Stand-in for the video site that the app signs in to (App.BASE_URL), which can't be had here:
// a small HTTP server on 127.0.0.1 with the three things the app asks of it.
//   POST /api/login               JSON {username, password}, checked against the users file;
//                                 401, or 200 with a new session in Set-Cookie and JSON {username, role}
//   GET  /api/mobile/app_version  401 without a valid session; else the release file as JSON, with the
//                                 package's size and sha256 and a url to /download
//   GET  /download                the package's bytes
// Users file: one "account password role" a line. Release file (properties, UTF-8): version_code,
// version_name, notes, force, file (the package, relative to the release file).
// Start alone: java -cp <test class path> stubs.SiteKt PORT USERS RELEASE
package stubs

import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import java.io.File
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class Site(port: Int, private val users: File, private val release: File) : NanoHTTPD("127.0.0.1", port) {
    private val sessions = ConcurrentHashMap.newKeySet<String>()

    override fun serve(s: IHTTPSession): Response = try {
        when {
            s.method == Method.POST && s.uri == "/api/login" -> login(s)
            s.method == Method.GET && s.uri == "/api/mobile/app_version" ->
                if (s.cookies.read("sid") in sessions) version(s) else status(Response.Status.UNAUTHORIZED)
            s.method == Method.GET && s.uri == "/download" -> packageFile().let {
                newFixedLengthResponse(Response.Status.OK, "application/vnd.android.package-archive", it.inputStream(), it.length())
            }
            else -> status(Response.Status.NOT_FOUND)
        }
    } catch (e: Exception) {
        newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString())
    }

    private fun login(s: IHTTPSession): Response {
        // Read as UTF-8 (NanoHTTPD's parseBody would take a JSON body without a charset as ASCII).
        val body = ByteArray(s.headers["content-length"]?.toInt() ?: 0).also { DataInputStream(s.inputStream).readFully(it) }
        val j = JSONObject(String(body, Charsets.UTF_8))
        val user = j.optString("username"); val pass = j.optString("password")
        val row = users.readLines().map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it.size >= 3 && it[0] == user && it[1] == pass } ?: return status(Response.Status.UNAUTHORIZED)
        val sid = UUID.randomUUID().toString().replace("-", "")
        sessions.add(sid)
        return json(JSONObject().put("username", row[0]).put("role", row[2]))
            .apply { addHeader("Set-Cookie", "sid=$sid; Path=/; HttpOnly") }
    }

    private fun version(s: IHTTPSession): Response {
        val p = props(); val f = packageFile(p)
        val sha = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
        return json(JSONObject()
            .put("version_code", p.getProperty("version_code", "0").trim().toInt())
            .put("version_name", p.getProperty("version_name", ""))
            .put("notes", p.getProperty("notes", ""))
            .put("force", p.getProperty("force", "false").trim().toBoolean())
            .put("size", f.length()).put("sha256", sha)
            .put("url", "http://${s.headers["host"]}/download"))
    }

    private fun props() = Properties().apply { release.reader(Charsets.UTF_8).use { load(it) } }
    private fun packageFile(p: Properties = props()) = File(release.absoluteFile.parentFile, p.getProperty("file").trim())
    private fun json(j: JSONObject) = newFixedLengthResponse(Response.Status.OK, "application/json", j.toString())
    private fun status(st: Response.Status) = newFixedLengthResponse(st, "text/plain", st.description)
}

fun main(args: Array<String>) {
    val site = Site(args[0].toInt(), File(args[1]), File(args[2]))
    site.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
    println("stand-in site on http://127.0.0.1:${site.listeningPort}")
}
