/*
 * Drives MainActivity through its home page (app.html in the player WebView) and the JPSBridge
 * calls that page makes, checking the URL the player loads and the JSON pushed back to it. Each
 * test starts with launch() and intent extras, and injects sniffed requests with hit(). It
 * alternates idle() with waitUntil() so the probe of the local TestHttp playlists can finish
 * before it asserts. The server is closed after every test, and prefs reads the "probe"
 * SharedPreferences so tests can check what was saved.
 */
package com.zenvitix.probe

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import com.zenvitix.probe.TestHttp.Reply
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppSideTest {
    private val http = TestHttp()
    @After fun stop() = http.close()
    /**
     * Home-page address on the appassets host; every expected player URL below is this plus a
     * query.
     */
    private val app = "https://appassets.androidplatform.net/assets/app.html"
    private val page get() = http.base + "/page.html"
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("probe", 0)
    /**
     * Serves a master playlist with two audio renditions in group "a" (English, then Japanese) and
     * one variant pointing at a 12-second media playlist, and returns the master's URL.
     */
    private fun master() = http.route("/master.m3u8", Reply(200, "#EXTM3U\n" +
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\"\n" +
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"日本語\",LANGUAGE=\"ja\"\n" +
        "#EXT-X-STREAM-INF:BANDWIDTH=1,AUDIO=\"a\"\n" + http.playlist("/v.m3u8", 12.0) + "\n"))

    /**
     * Recovers the JSON argument of the last __onSniff(...) call by cutting away the text around
     * it, so the argument must be one JSON object with nothing after the closing parenthesis.
     */
    private fun MainActivity.lastPush() =
        JSONObject(shadowOf(web(R.id.player)).lastEvaluatedJavascript.substringAfter("__onSniff(").removeSuffix(")"))

    @Test
    fun homeQueryCarriesPayTgAndLang() {
        val act = launch("pay_api" to "https://pay.test/", "tg_url" to "https://t.me/jps", "app_lang" to " EN ")
        // " EN " is expected to arrive trimmed and lower-cased as lang=en, and the trailing slash
        // of the pay URL is expected to be dropped before encoding.
        assertEquals("$app?pay=https%3A%2F%2Fpay.test&tg=https%3A%2F%2Ft.me%2Fjps&lang=en", act.loaded(R.id.player))
    }

    @Test
    fun legacyPayBaseIsMigratedAndSavedTgUsed() {
        prefs.edit().putString("pay_base", "http://203.0.113.10:8200/").putString("tg_url", "https://t.me/saved").commit()
        val act = launch()
        assertEquals("https://pay.example", prefs.getString("pay_base", null))
        assertEquals("$app?pay=https%3A%2F%2Fpay.example&tg=https%3A%2F%2Ft.me%2Fsaved", act.loaded(R.id.player))
    }

    @Test
    fun sniffFromBridgePushesEachPhase() {
        val act = launch()
        act.bridge("sniff", page); idle()
        // Fires the sniffer's page-finished callback by hand so the round reaches the "open"
        // phase.
        shadowOf(act.web(R.id.sniffer)).webViewClient.onPageFinished(act.web(R.id.sniffer), page)
        assertEquals("open", act.lastPush().getString("phase"))
        act.hit(http.playlist("/s.m3u8", 12.0)); idle()
        assertEquals("hit", act.lastPush().getString("phase"))
        waitUntil("探测完") { logged("→ HTTP 200") }
        // Waits for the hit's probe to log HTTP 200, then moves the clock 45 s so the "done" push
        // carries the probed 12 s playlist as unencrypted and usable.
        idle(45_000)
        val done = act.lastPush()
        assertEquals("done", done.getString("phase"))
        val h = done.getJSONArray("hits").getJSONObject(0)
        assertEquals("none", h.getString("drm")); assertEquals(12_000, h.getInt("durationMs")); assertTrue(h.getBoolean("usable"))

        // A second round with no hits: after the same 45 s plus another 20 s, the push is expected
        // to carry code need_click instead of a list.
        act.bridge("sniff", page); idle(); idle(45_000); idle(20_000)
        assertEquals("need_click", act.lastPush().getString("code"))
    }

    @Test
    fun playFromHomeOpensAppPageWithItsParameters() {
        // Int and Boolean extras are expected to show in the URL as t=30, at=1 and mute=1, and
        // app_api to be saved without its trailing slash.
        val act = launch("app_api" to "https://asr.example/", "app_key" to "k1", "app_t" to 30, "app_at" to 1, "app_mute" to true)
        act.bridge("sniff", page); idle()
        val m = master()
        act.hit(m); idle()
        waitUntil("探测完") { logged("→ HTTP 200") }
        act.bridge("play", 0); idle()
        // proxy=1 and chunk=6000 come from no extra in this test.
        assertEquals("$app?src=${Uri.encode(m)}&page=${Uri.encode(page)}&api=https%3A%2F%2Fasr.example&key=k1&t=30" +
            "&proxy=1&chunk=6000&at=1&mute=1&pay=https%3A%2F%2Fpay.example", act.loaded(R.id.player))
        assertEquals("https://asr.example", prefs.getString("api_base", null))
    }

    @Test
    fun audioDialogChoosesTheTrack() {
        val act = launch("mode" to "probe", "app_api" to "https://asr.example")
        act.findViewById<EditText>(R.id.urlInput).setText(page)
        act.findViewById<Button>(R.id.btnSniff).performClick()
        act.hit(master()); idle()
        waitUntil("探测完") { logged("→ HTTP 200") }
        act.findViewById<Button>(R.id.btnApp).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Each rendition is listed as its name and language code, with the Japanese one
        // preselected at position 1; choosing item 0 is expected to put at=0 in the loaded URL.
        assertEquals(listOf("English  (en)", "日本語  (ja、日语)"), shadowOf(dialog).items.map { it.toString() })
        assertEquals(1, dialog.listView.checkedItemPosition)
        shadowOf(dialog).clickOnItem(0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(act.loaded(R.id.player)!!.contains("&chunk=6000&at=0&"))
    }

    @Test
    fun directModeStartsSecondHopOrAppPage() {
        val s = http.playlist("/d.m3u8", 20.0)
        val hop = launch("direct" to s, "page" to page)
        idle(600)
        // Without as_app, a direct source is expected to load player.html after the 600 ms step.
        assertEquals("https://appassets.androidplatform.net/assets/player.html?src=${Uri.encode(s)}&sec=10&seek=0&proxy=1&seek_gap=6",
            hop.loaded(R.id.player))
        val asApp = launch("direct" to s, "page" to page, "as_app" to true, "app_api" to "https://asr.example")
        idle(600)
        // With as_app the app page is expected instead; the test polls because that load may come
        // after the 600 ms step.
        waitUntil("app.html") { asApp.loaded(R.id.player)?.startsWith("$app?src=${Uri.encode(s)}&page=${Uri.encode(page)}&") == true }
    }

    @Test
    fun demoUsesDemoSrcAndLoopbackApiWithoutSavingIt() {
        // Two 2-second segments make a 4-second demo source on the test server.
        val demo = http.playlist("/jps/demo/ja90.m3u8", 2.0, 2.0)
        val act = launch("demo" to true, "demo_src" to demo, "app_api" to http.base)
        idle(300)
        waitUntil("app.html") { act.loaded(R.id.player)?.startsWith(app) == true }
        val url = act.loaded(R.id.player)!!
        // The loopback API base is expected to be used with t=0 and loop=1, logged with a warning
        // and not saved to api_base.
        assertTrue(url, url.startsWith("$app?src=${Uri.encode(demo)}&") && "&api=${Uri.encode(http.base)}&t=0&" in url && url.contains("&loop=1"))
        assertTrue(logged("⚠ API 基址是回环地址"))
        assertNull(prefs.getString("api_base", null))
    }

    @Test
    fun openAppRefusesNonHttpApiBase() {
        // There is neither an app_api extra nor a saved api_base, so the app page must not open.
        val act = launch("direct" to http.playlist("/d.m3u8", 20.0), "as_app" to true)
        idle(600)
        assertTrue(logged("✗ API 基址要以 http 开头"))
        assertNull(act.loaded(R.id.player))
    }

    @Test
    fun openRefusesNonHttpAndOpensHttp() {
        val act = launch()
        // A javascript: URL must be refused and start no activity; an https URL is expected to
        // start ACTION_VIEW with that address.
        act.bridge("open", "javascript:alert(1)")
        assertTrue(logged("⛔ open 拒绝非法地址"))
        assertNull(shadowOf(act).nextStartedActivity)
        act.bridge("open", "https://t.me/jps")
        val i = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("https://t.me/jps", i.dataString)
    }

    @Test
    fun cancelAndHomeEndTheRoundSoLateProbeIsDropped() {
        val act = launch()
        act.bridge("sniff", page); idle()
        // cancel right after the hit ends the round while its probe is still running, so the late
        // result is expected to be logged as discarded, not pushed.
        act.hit(http.playlist("/a.m3u8", 40.0)); act.bridge("cancel"); idle()
        waitUntil("丢弃") { logged("↷ 本轮已作废") }
        act.bridge("sniff", page); idle()
        act.hit(http.playlist("/b.m3u8", 40.0)); act.bridge("home"); idle()
        // home does the same for the second round: two discard lines, no early push, and the
        // player back on the bare home URL.
        waitUntil("丢弃") { logs().count { "↷ 本轮已作废" in it } == 2 }
        assertFalse(logs().any { "提前推送" in it })
        assertEquals("$app?pay=https%3A%2F%2Fpay.example", act.loaded(R.id.player))
    }
}
