package com.garbelia.automovie

import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStore

/** Plays the site on the port that surefire points App.BASE_URL at; each test sets [answer]. */
object TestSite : NanoHTTPD("127.0.0.1", System.getProperty("site.port").toInt()) {
    @Volatile var answer: (IHTTPSession) -> Response = { reply(404) }
    /** "METHOD uri", the Cookie header and the body of each request. */
    val seen = CopyOnWriteArrayList<List<String>>()

    init { start(SOCKET_READ_TIMEOUT, true) }

    override fun serve(s: IHTTPSession): Response {
        val body = HashMap<String, String>().also { if (s.method == Method.POST) s.parseBody(it) }["postData"].orEmpty()
        seen.add(listOf("${s.method} ${s.uri}", s.headers["cookie"].orEmpty(), body))
        return answer(s)
    }

    fun reply(code: Int, body: String = "", vararg headers: Pair<String, String>): Response =
        newFixedLengthResponse(Response.Status.lookup(code), "application/json", body).apply { headers.forEach { addHeader(it.first, it.second) } }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun resetHost() {
        AndroidKeyStore.register()
        newProcess()
        TestSite.answer = { TestSite.reply(404) }
        TestSite.seen.clear()
    }

    /** The objects keep state for the life of the process: this starts them as a new process would. */
    fun newProcess() {
        for ((o, f, v) in listOf(Triple(Store, "cached", null), Triple(Boot, "cached", null), Triple(Updater, "lastAsk", 0L)))
            o.javaClass.getDeclaredField(f).apply { isAccessible = true }.set(o, v)
    }
}
