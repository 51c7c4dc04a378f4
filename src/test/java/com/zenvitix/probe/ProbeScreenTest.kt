/*
 * Runs MainActivity in probe mode with a 5-second sniff window and checks the probe screen. It
 * covers the candidate list built from sniffed requests, tapping candidates and the play button,
 * the signature-timing check, zero-hit rounds, log sharing, the player's proxy interception and
 * the sound report. act is lazy, so each test launches its own activity on first use. sniff() is
 * the common path: it types the page URL, presses ①, injects requests, waits for their probes and
 * then idles past the window.
 */
package com.zenvitix.probe

import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.zenvitix.probe.TestHttp.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProbeScreenTest {
    private val http = TestHttp()
    @After fun stop() = http.close()

    private val act by lazy { launch("mode" to "probe", "sniff_ms" to 5000) }
    private fun click(id: Int) = act.findViewById<Button>(id).performClick()
    /**
     * Reads the text of each candidate button in list order; the first line of each holds the rank
     * and duration.
     */
    private fun labels() = act.findViewById<LinearLayout>(R.id.candidateList).let { l ->
        (0 until l.childCount).map { (l.getChildAt(it) as Button).text.toString() }
    }

    /** 点 ① 后由页面一方发出这些请求，等全部探测完，再走完嗅探窗口。 */
    private fun sniff(vararg urls: String) {
        act.findViewById<EditText>(R.id.urlInput).setText(http.base + "/page.html")
        click(R.id.btnSniff)
        // Counts the earlier probe lines first, so the wait below looks only at the probes of
        // these urls.
        val before = logs().count { "→ HTTP" in it }
        urls.forEach { act.hit(it, mapOf("Referer" to http.base + "/page.html")) }
        waitUntil("探测完") { logs().count { "→ HTTP" in it } - before == urls.size }
        // 5 s equals sniff_ms, so the window closes and the list is built.
        idle(5_000)
    }

    @Test
    fun sniffListsDedupedRankedAndLabelledCandidates() {
        val long = http.playlist("/long.m3u8", 300.0, 300.0)
        val ad = http.playlist("/ad.m3u8", 15.0)
        val master = http.route("/master.m3u8", Reply(200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlong.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2\nlong.m3u8\n"))
        act.findViewById<EditText>(R.id.urlInput).setText(http.base + "/page.html")
        click(R.id.btnSniff)
        // An image request, a script request and a copy of long with an extra query go in too;
        // only 3 entries are expected in the list.
        listOf("${http.base}/logo.png", "${http.base}/app.js", long, "$long?t=2", ad).forEach { act.hit(it) }
        shadowOf(act.web(R.id.sniffer)).webViewClient.onPageFinished(act.web(R.id.sniffer), http.base + "/page.html")
        idle(900)
        // Answers the page-variable script with a JSON array holding the master URL, which is
        // expected to be logged as one collected entry.
        act.answerJs(R.id.sniffer, org.json.JSONArray(listOf(master)).toString())
        waitUntil("探测完") { logs().count { "→ HTTP" in it } == 4 }
        idle(5_000)

        val l = labels()
        assertEquals(l.toString(), 3, l.size)
        // long.m3u8 has two 300 s segments, hence 600.0s. The master points both variants at it
        // and is ranked #3 but recommended, and the 15 s playlist is flagged as a likely ad.
        assertTrue(l[0], l[0].startsWith("#1 600.0s") && "long.m3u8" in l[0])
        assertTrue(l[1], l[1].startsWith("#2 15.0s") && l[1].lines()[0].endsWith("疑似广告"))
        // 时长相同，变体多的优先
        assertTrue(l[2], l[2].startsWith("#3 ★推荐 600.0s 2档"))
        assertTrue(logged("★ 推荐 #3（时长 600.0s）") && logged("⚠ #2 疑似广告（15.0s）"))
        assertTrue(logged("页面变量采集：1"))
    }

    @Test
    fun tappingCandidateRefusesUnusableAndStartsSecondHop() {
        val gone = http.route("/gone.m3u8", Reply(404, "x"))
        val ok = http.playlist("/ok.m3u8", 40.0)
        // gone is listed first, so child 0 is the unusable 404 candidate.
        sniff(gone, ok)
        act.findViewById<LinearLayout>(R.id.candidateList).getChildAt(0).performClick()
        assertTrue(logged("✗ #1 不可用：HTTP 404"))
        assertEquals(null, act.loaded(R.id.player))

        act.findViewById<LinearLayout>(R.id.candidateList).getChildAt(1).performClick()
        // The 40 s source is expected to start at seek=20, while the shorter sources in other
        // tests get seek=0.
        assertEquals("https://appassets.androidplatform.net/assets/player.html?src=" + android.net.Uri.encode(ok) +
            "&sec=10&seek=20&proxy=1&seek_gap=6", act.loaded(R.id.player))
    }

    @Test
    fun playButtonStartsSecondHopWithRecommended() {
        click(R.id.btnPlay)
        assertTrue(logged("✗ 还没有播放地址"))
        val ok = http.playlist("/ok.m3u8", 6.0)
        sniff(ok)
        assertTrue(logged("只有 1 条候选，已自动预选"))
        click(R.id.btnPlay)
        assertTrue(act.loaded(R.id.player)!!.endsWith("player.html?src=${android.net.Uri.encode(ok)}&sec=10&seek=0&proxy=1&seek_gap=6"))
    }

    @Test
    fun signatureTimingVerdictComesFromTheThreeStatuses() {
        val playlist = "#EXTM3U\n#EXTINF:5,\na.ts\n"
        // Three 200 replies, then 403 from there on: the sniff probe takes the first, the checks
        // at T+0 and T+30 take the next two, and T+120 gets 403.
        val sig = http.route("/sig.m3u8", Reply(200, playlist), Reply(200, playlist), Reply(200, playlist), Reply(403, "expired"))
        sniff(sig)
        click(R.id.btnSig)
        waitUntil("T+0") { logged("③ T+0s HTTP 200") }
        // idle moves the looper clock, so the 30 s and 90 s steps reach the T+30 and T+120 checks
        // without real waiting.
        idle(30_000)
        waitUntil("T+30") { logged("③ T+30s HTTP 200") }
        idle(90_000)
        waitUntil("③ 完成") { logged("③ 完成") }
        assertTrue(logged("③ 完成：T+120s HTTP 403 失败"))
        assertFalse(logged("三次均 200"))
    }

    @Test
    fun zeroHitsWaitOnceMoreThenList() {
        act.findViewById<EditText>(R.id.urlInput).setText(http.base + "/page.html")
        click(R.id.btnSniff)
        // With no hits after the window, the round is expected to wait again rather than end, and
        // a hit arriving then is listed after another 20 s.
        idle(5_000)
        assertTrue(logged("… 命中 0 条") && !logged("嗅探结束"))
        act.hit(http.playlist("/late.m3u8", 9.0))
        waitUntil("探测完") { logged("→ HTTP 200") }
        idle(20_000)
        assertTrue(logged("=== ① 嗅探结束：命中 1") && labels().size == 1)

        // A second round with no hits at all is expected to end with the zero-hit error after the
        // same 5 s plus 20 s.
        click(R.id.btnSniff)
        idle(5_000); idle(20_000)
        assertTrue(logged("✗ 零命中"))
    }

    @Test
    fun shareButtonCopiesTheLog() {
        click(R.id.btnShare)
        val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is expected to contain the ready line logged at startup.
        assertTrue("JPS Probe 就绪" in cm.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun proxyAnswersThroughPlayerClient() {
        val client = shadowOf(act.web(R.id.player)).webViewClient
        val m3u8 = http.playlist("/p/v.m3u8", 4.0)
        // Calls the player's client directly. A __proxy URL with u= is expected to return the
        // playlist with its segment lines as proxy paths, a missing u gives 400, and an
        // unreachable upstream gives 502.
        val ok = client.shouldInterceptRequest(act.web(R.id.player),
            req("https://appassets.androidplatform.net/__proxy?u=" + StreamProxy.encode(m3u8)))
        assertEquals(200, ok.statusCode)
        assertEquals("OK", ok.reasonPhrase)
        assertTrue(ok.data.reader().readText().contains(StreamProxy.proxyPath(http.base + "/p/seg4.0.ts")))

        val bad = client.shouldInterceptRequest(act.web(R.id.player), req("https://appassets.androidplatform.net/__proxy?x=1"))
        assertEquals(400, bad.statusCode)
        val down = client.shouldInterceptRequest(act.web(R.id.player),
            req("https://appassets.androidplatform.net/__proxy?u=" + StreamProxy.encode("http://127.0.0.1:1/a.ts")))
        assertEquals(502, down.statusCode)
    }

    @Test
    fun reportLogsTheSoundVerdict() {
        // An rms above zero is logged as the second hop working, and rms 0 is logged as silence.
        act.bridge("report", """{"rms":0.05,"currentTime":9.5}""")
        assertTrue(logged("0.05 → 第二跳成立"))
        act.bridge("report", """{"rms":0}""")
        assertTrue(logged("0.0 → 无声"))
    }
}
