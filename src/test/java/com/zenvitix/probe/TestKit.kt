/*
 * Shared helpers for the Robolectric tests: a local HTTP server with scripted replies, a launcher
 * that turns pairs into intent extras, looper stepping and polling, and reads of the JPSProbe log
 * tag. Other helpers act as the web page: they inject sniffer requests, answer evaluateJavascript
 * and call the JPSBridge object registered on the player.
 */
package com.zenvitix.probe

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** 测试内的小 HTTP 服务：每个路径一串应答，逐个取用，最后一个重复。 */
class TestHttp : AutoCloseable {
    class Reply(val status: Int, val body: String, val type: String = "application/vnd.apple.mpegurl")
    /**
     * Port 0 takes a free loopback port, and base reads it back, so each instance has its own
     * address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = ConcurrentHashMap<String, MutableList<Reply>>()
    /**
     * Path and headers of each request in arrival order, filled from the server's own thread,
     * hence the concurrent list.
     */
    val requests = CopyOnWriteArrayList<Pair<String, Headers>>()
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            requests += ex.requestURI.path to ex.requestHeaders
            val list = routes[ex.requestURI.path]
            // Unknown paths get 404, and a list with more than one reply gives up its head, so
            // route(p, A, B) answers A and then B for every later request.
            val r = when {
                list == null -> Reply(404, "no")
                list.size > 1 -> list.removeAt(0)
                else -> list[0]
            }
            val bytes = r.body.toByteArray()
            ex.responseHeaders.add("Content-Type", r.type)
            ex.sendResponseHeaders(r.status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun route(path: String, vararg replies: Reply): String { routes[path] = replies.toMutableList(); return base + path }
    /**
     * Each duration becomes an EXTINF line with a segment named seg<duration>.ts; playlist(p, 2.0,
     * 2.0) lists seg2.0.ts twice under a 10 s target and ends with ENDLIST.
     */
    fun playlist(path: String, vararg segs: Double) = route(path, Reply(200,
        "#EXTM3U\n#EXT-X-TARGETDURATION:10\n" + segs.joinToString("") { "#EXTINF:$it,\nseg$it.ts\n" } + "#EXT-X-ENDLIST\n"))
    override fun close() = server.stop(0)
}

/**
 * A minimal GET for a sub-resource, without gesture or redirect, in the form the WebView clients
 * receive it.
 */
fun req(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}

fun launch(vararg extras: Pair<String, Any>): MainActivity {
    val i = Intent()
    // Booleans and Ints keep their extra types; anything else is stored as its string.
    for ((k, v) in extras) when (v) {
        is Boolean -> i.putExtra(k, v); is Int -> i.putExtra(k, v); else -> i.putExtra(k, v.toString())
    }
    // setup() creates, starts and resumes the activity and makes it visible before it is returned.
    return Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
}

/**
 * Moves the paused main looper's clock forward by ms and runs the tasks due by then; 0 runs only
 * what is already due.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** 主 looper 与后台探测线程交替推进，直到条件成立。 */
fun waitUntil(what: String, cond: () -> Boolean) {
    // Gives up after 15 s of real time and fails with every probe log line, to show how far the
    // run got.
    val end = System.currentTimeMillis() + 15_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "等不到：$what\n" + logs().joinToString("\n") }
        // The sleep lets background threads progress, and idle() then runs what they posted to the
        // main looper.
        Thread.sleep(20); idle()
    }
}

fun logs(): List<String> = ShadowLog.getLogsForTag("JPSProbe").map { it.msg }
fun logged(part: String) = logs().any { part in it }

fun MainActivity.web(id: Int): WebView = findViewById(id)
fun MainActivity.loaded(id: Int): String? = shadowOf(web(id)).lastLoadedUrl

/** 页面一方：嗅探页发出一个请求。 */
fun MainActivity.hit(url: String, headers: Map<String, String> = emptyMap()) =
    shadowOf(web(R.id.sniffer)).webViewClient.shouldInterceptRequest(web(R.id.sniffer), req(url, headers))

/** 页面一方：回答最近一次 evaluateJavascript（JS 返回字符串时回调拿到的是 JSON 字面量）。 */
fun MainActivity.answerJs(id: Int, jsString: String) =
    shadowOf(web(id)).lastEvaluatedJavascriptCallback.onReceiveValue(org.json.JSONObject.quote(jsString))

/** 以 app.html 的身份调用 JPSBridge。 */
fun MainActivity.bridge(name: String, vararg args: Any?): Any? {
    val b = shadowOf(web(R.id.player)).getJavascriptInterface("JPSBridge")
    // Finds the method by name alone and invokes it by reflection, so the arguments must match
    // that method's parameters in number and type.
    return b.javaClass.methods.first { it.name == name }.invoke(b, *args)
}
