/*
 * Each pass prints only the log lines after the last printed index, and a view's URL only when it
 * differs from the one printed before, so the output never repeats itself.
 */
package com.zenvitix.probe

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 启动器：Robolectric 充当宿主，按 -Dextras="k=v k=v" 组装 intent 启动 MainActivity，
 * 主 looper 跟墙钟同步跑 -Drun.sec 秒，打印 JPSProbe 日志与两个 WebView 加载的地址。
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        // Tokens without '=' are dropped, and a value becomes a Boolean only for exact true or
        // false, otherwise an Int, otherwise a String; for example "mode=probe sniff_ms=5000
        // demo=true" gives String, Int and Boolean extras.
        val extras = System.getProperty("extras").orEmpty().trim().split(Regex("\\s+")).filter { '=' in it }.map {
            val v = it.substringAfter('=')
            it.substringBefore('=') to (v.toBooleanStrictOrNull() ?: v.toIntOrNull() ?: v)
        }
        val act = launch(*extras.toTypedArray())
        val views = listOf("sniffer" to R.id.sniffer, "player" to R.id.player)
        val loaded = HashMap<String, String?>()
        var printed = 0
        // run.sec defaults to 3 seconds when it is missing or not a number.
        val end = System.currentTimeMillis() + (System.getProperty("run.sec")?.toLongOrNull() ?: 3L) * 1000
        while (true) {
            val logs = logs()
            while (printed < logs.size) println("[JPSProbe] " + logs[printed++])
            for ((name, id) in views) {
                val u = act.loaded(id)
                if (u != loaded[name]) { loaded[name] = u; println("[$name] loadUrl $u") }
            }
            if (System.currentTimeMillis() >= end) break
            Thread.sleep(50)
            idle(50)
        }
    }
}
