/*
 * Runs a two-WebView media probe. The hidden or visible sniffer view loads a page and reports each
 * request whose URL looks like HLS, DASH or a video file, while playerWeb hosts the bundled
 * app.html or player.html pages. Every sniff run increments sniffToken, clears hits and schedules
 * pollPage and finishSniff. Each delayed callback and background probe result compares its
 * captured token first, so a newer run or endSniffSession voids the old one. Probed m3u8 hits are
 * deduplicated and ranked into candidates, which become native buttons or are pushed to app.html
 * through window.__onSniff, and PlayerBridge lets the page start sniffs, pick candidates and
 * return home.
 */
package com.zenvitix.probe

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewAssetLoader

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : Activity() {

    companion object {
        private const val TAG = "JPSProbe"
        // 本地 assets 经由这个虚拟域名提供（WebViewAssetLoader）
        private const val ASSET_HOST = "appassets.androidplatform.net"
        /**
         * Every app.html and player.html URL starts with this base. Both WebView clients hand
         * requests whose host equals ASSET_HOST to assetLoader, which maps the /assets/ path onto
         * the APK assets folder.
         */
        private const val ASSET_BASE = "https://$ASSET_HOST/assets/"
        // 默认嗅探窗口（毫秒）
        private const val SNIFF_WINDOW_MS = 45_000L
        // 短于此时长、且比最长候选至少短这么多的候选标为疑似广告
        private const val AD_MAX_MS = 30_000L
        // 零命中时补等的时长
        private const val EXTEND_SNIFF_MS = 20_000L
        // 已耗时超过此值就不再补等
        private const val MAX_SNIFF_MS = 100_000L
        // 复制 / 分享日志只取末尾这么多字符，整份日志会超出 Binder 事务上限
        private const val LOG_EXPORT_CHARS = 100_000
        /**
         * enterDemo stores this in pageUrl and StreamProxy.pageUrl, so launchApp sends it as the
         * page parameter instead of the stream address.
         */
        private const val DEMO_PAGE = "http://203.0.113.10/jps/demo"
        private const val DEMO_STREAM = "http://203.0.113.10/jps/demo/ja90.m3u8"
        // 演示模式：识别凭证留空
        private const val DEMO_HOST = ""
        private const val DEMO_TOKEN = ""

        // 旧的支付基址：读到时迁移到默认 HTTPS 基址
        private const val LEGACY_PAY_API = "http://203.0.113.10:8200"
        /**
         * migratedPayBase compares the trimmed value with its trailing slashes removed against
         * this and LEGACY_PAY_API, so a stored value ending in a slash still matches.
         */
        private const val LEGACY_PAY_DOMAIN = "https://pay-legacy.example"
        /**
         * Default payBase. It is also the last fallback when neither the intent nor
         * SharedPreferences holds a valid http(s) URL. bridgeQuery hands it to app.html as the pay
         * parameter.
         */
        private const val PUBLIC_PAY_API = "https://pay.example"
    }

    private lateinit var urlInput: EditText
    private lateinit var apiInput: EditText
    private lateinit var keyInput: EditText
    private lateinit var logView: TextView
    private lateinit var logScroll: ScrollView
    private lateinit var sniffer: WebView
    private lateinit var playerWeb: WebView
    private lateinit var assetLoader: WebViewAssetLoader
    private lateinit var candScroll: ScrollView
    private lateinit var candidateList: LinearLayout
    /**
     * Main-looper handler. Delayed sniff steps, probe results and most bridge calls are posted
     * here, so hits, candidates and the flags below are changed on the UI thread; onDestroy clears
     * every pending callback on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Each distinct URL seen in the current run, in arrival order, including mpd and plain video
     * hits; only m3u8 entries become candidates.
     */
    private val hits = mutableListOf<Hit>()
    /**
     * onHit and harvestPageUrls drop input while this is false. startSniff and startSniffForApp
     * set it, and only endSniffSession clears it, so it stays true after finishSniff and late
     * requests can still add hits.
     */
    private var sniffActive = false
    // token：每轮嗅探自增；定时/回调里的旧闭包凭 token 判断本轮是否已作废
    private var sniffToken = 0
    /**
     * Taken from elapsedRealtime at run start; hit atSec, poll seconds and the finishSniff elapsed
     * check are all measured from it.
     */
    private var sniffStart = 0L
    /**
     * Upper bound for polling. finishSniff raises it to elapsed + EXTEND_SNIFF_MS when it extends
     * a zero-hit run, so pollPage keeps going past the first window.
     */
    private var sniffWindowMs = SNIFF_WINDOW_MS
    /**
     * When true, a probe-screen sniff that finds m3u8 hits starts the second hop 1.5 s after
     * finishing; set from the intent or by the long-run button.
     */
    private var autoPlay = false
    /**
     * Ensures each run is extended at most once; reset at the start of every run.
     */
    private var sniffExtended = false
    /**
     * Sent as proxy=1 or proxy=0 to both player.html and app.html.
     */
    private var proxyEnabled = true
    /**
     * Page address of the current run. It is used as the Referer for harvested hits, as
     * StreamProxy.pageUrl and as the page parameter in launchApp.
     */
    private var pageUrl = ""
    /**
     * Filled by SniffClient.capturePageTitle; launchApp adds it as title only when it is not
     * blank.
     */
    private var sniffPageTitle = ""

    // intent 指定的嗅探窗口（0 = 用默认值）
    private var sniffWindowPrefMs = 0L
    /**
     * While true, renderCandidates still ranks but keeps the native candidate buttons hidden.
     */
    private var homeUiMode = false
    // app.html 首页在 playerWeb 中时为 true
    private var homePageActive = false
    /**
     * Remembered so onWindowFocusChanged can hide the system bars again after a dialog or another
     * window takes focus.
     */
    private var immersiveActive = false
    /**
     * Tracks applyFullscreen; launchApp and PlayerBridge.home leave landscape through it when set.
     */
    private var fullscreenActive = false
    /**
     * Once true, launchApp turns on immersive mode before loading app.html.
     */
    private var appUiEntered = false
    /**
     * Set by hideProbeChrome and not reset anywhere in this class; while true the native candidate
     * list stays hidden.
     */
    private var chromeHidden = false

    // app.html 解析回调状态
    private var sniffHitNotified = false
    private var appDoneEmitted = false        // 本轮是否已推送过 done/error
    private var appSniffMode = false          // 本轮是否为 app.html 触发的解析（控制是否推送）

    // 第二跳参数
    private var runSec = 10
    /**
     * Appended as probe only when positive.
     */
    private var probeSec = 0
    /**
     * Sent URL-encoded as seek_plan only when not blank; seekGapSec below is always sent as
     * seek_gap.
     */
    private var seekPlan = ""
    private var seekGapSec = 6
    private var recommendedHit: Hit? = null   // 排序首位（可用 + 时长最长）
    /**
     * Playback everywhere picks selectedHit first, then recommendedHit, then the first m3u8 hit in
     * arrival order.
     */
    private var selectedHit: Hit? = null      // 用户点选确认的候选

    // 支付 API 基址与 TG 入口：intent 优先，SP 兜底
    private var payBase = PUBLIC_PAY_API
    private var tgUrl = ""
    /**
     * Only ever zh or en, or blank when app_lang is missing or anything else.
     */
    private var langQuery = ""

    /**
     * One observed request. url, kind, atSec (seconds since run start), headers and mainFrame are
     * fixed at capture. The mutable fields start in an unprobed state (status 0, durationMs -1)
     * and are filled on the main thread from a ManifestProbe.fetch result. Hits are compared by
     * identity (===) for selection and recommendation.
     */
    class Hit(
        val url: String,
        val kind: String,
        val atSec: Double,
        val headers: Map<String, String>,
        val mainFrame: Boolean
    ) {
        var probed = false
        var status = 0
        /**
         * -1 means unknown; ranking and labels treat only values above 0 as a real duration.
         */
        var durationMs = -1L
        var variants = 0
        var renditions = 0
        /**
         * usable rejects values starting with strong, and the exact values html and non-hls.
         */
        var drm: String = ""
        var adSuspect = false
        var recommended = false
        var acao: String? = null
        var error: String? = null
        var audio: List<AudioRendition> = emptyList()
    }

    /**
     * Reads the intent extras first and wires both WebViews. It then restores the inputs, migrates
     * and resolves payBase (intent, then stored value, then PUBLIC_PAY_API) and tgUrl. Finally it
     * branches: direct mode schedules playback and returns early, probe-style launches stay on the
     * probe screen, and everything else enters home or demo.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 语言参数透传给 app.html
        intent?.getStringExtra("app_lang")?.trim()?.lowercase()?.let {
            // Any other language leaves langQuery blank, so bridgeQuery omits lang.
            if (it == "zh" || it == "en") langQuery = it
        }

        urlInput = findViewById(R.id.urlInput)
        apiInput = findViewById(R.id.apiInput)
        keyInput = findViewById(R.id.keyInput)
        logView = findViewById(R.id.log)
        logScroll = findViewById(R.id.logScroll)
        sniffer = findViewById(R.id.sniffer)
        playerWeb = findViewById(R.id.player)
        candScroll = findViewById(R.id.candScroll)
        candidateList = findViewById(R.id.candidateList)
        autoPlay = intent?.getBooleanExtra("auto_play", false) ?: false
        proxyEnabled = intent?.getBooleanExtra("proxy", true) ?: true
        // A sniff_ms of 0 or below falls back to SNIFF_WINDOW_MS; for example sniff_ms=60000 makes
        // finishSniff run 60 s after each run starts.
        sniffWindowPrefMs = (intent?.getIntExtra("sniff_ms", 0) ?: 0).toLong()
        sniffWindowMs = sniffWindowPrefMs.takeIf { it > 0 } ?: SNIFF_WINDOW_MS
        runSec = intent?.getIntExtra("run_sec", 10) ?: 10
        seekPlan = intent?.getStringExtra("seek_plan") ?: ""
        seekGapSec = intent?.getIntExtra("seek_gap", 6) ?: 6
        probeSec = intent?.getIntExtra("probe_sec", 0) ?: 0

        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        setupWebView(sniffer)
        setupWebView(playerWeb)
        // Only playerWeb exposes JPSBridge, so only pages loaded there can call PlayerBridge; the
        // sniffed site in the sniffer view gets no bridge.
        playerWeb.addJavascriptInterface(PlayerBridge(), "JPSBridge")
        sniffer.webViewClient = SniffClient()
        playerWeb.webViewClient = PlayerClient()
        // Shared by both views: each console message is logged with its level and line number, and
        // returning true marks it handled.
        val jsLog = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                log("${m.messageLevel()}] ${m.message()} @${m.lineNumber()}")
                return true
            }
        }
        sniffer.webChromeClient = jsLog
        playerWeb.webChromeClient = jsLog

        findViewById<Button>(R.id.btnSniff).setOnClickListener { startSniff() }
        findViewById<Button>(R.id.btnPlay).setOnClickListener { startSecondHop() }
        findViewById<Button>(R.id.btnSig).setOnClickListener { startSigTiming() }
        // 长跑：屏幕常亮 + 第二跳 900s + 探底 60s + 自动起播
        findViewById<Button>(R.id.btnLongRun).setOnClickListener {
            val pg = urlInput.text.toString().trim()
            if (!pg.startsWith("http")) { log("✗ 先填页面地址再点长跑"); return@setOnClickListener }
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            runSec = 900; probeSec = 60; autoPlay = true
            log("")
            log("⚠ 期间不要切后台、不要锁屏、不要接电话")
            startSniff()
        }
        findViewById<Button>(R.id.btnApp).setOnClickListener {
            // Same fallback order as startSecondHop, minus a preset.
            val h = selectedHit ?: recommendedHit ?: hits.firstOrNull { it.kind == "m3u8" }
            if (h == null) { log("✗ 先点「① 嗅探」拿到播放地址，再用 ⑤"); return@setOnClickListener }
            openApp(h)
        }
        val shareBtn = findViewById<Button>(R.id.btnShare)
        shareBtn.setOnClickListener { copyLog() }
        // A tap copies the log tail; a long press shares it, and returning true consumes the long
        // press so no tap follows.
        shareBtn.setOnLongClickListener { shareLog(); true }

        log("JPS Probe 就绪")
        log("WebView UA: ${sniffer.settings.userAgentString}")
        // StreamProxy log lines go through log, which reposts itself to the main thread when
        // called from elsewhere.
        StreamProxy.logger = { log(it) }
        // 本地代理沿用 WebView 的 UA
        StreamProxy.userAgent = sniffer.settings.userAgentString

        // 预填：intent 优先，否则回显上一次
        intent?.getStringExtra("url")?.takeIf { it.isNotBlank() && it.startsWith("http") }?.let {
            // auto_sniff is honoured only when a valid http url extra came with it; the 500 ms
            // delay lets onCreate and the first layout finish before loading.
            urlInput.setText(it)
            if (intent.getBooleanExtra("auto_sniff", false)) {
                handler.postDelayed({ startSniff() }, 500)
            }
        } ?: run {
            // Runs when the url extra is missing or not http; the saved last_url is restored only
            // if it still starts with http.
            getSharedPreferences("probe", MODE_PRIVATE).getString("last_url", "")?.let {
                if (it.startsWith("http")) urlInput.setText(it)
            }
        }
        val sp = getSharedPreferences("probe", MODE_PRIVATE)
        // 回环地址不从 SP 回显
        val apiInitial = intent?.getStringExtra("app_api")?.takeIf { it.startsWith("http") }
            ?: sp.getString("api_base", "").orEmpty().takeUnless { it.contains("127.") || isLoopbackBase(it) }.orEmpty()
        // An app_api extra starting with http is used as is. A stored api_base is dropped when it
        // contains 127. or its host looks like loopback, which leaves the field empty.
        apiInput.setText(apiInitial)

        val appKey = intent?.getStringExtra("app_key")
        // Any app_key extra, even an empty one, wins over the stored key.
        keyInput.setText(appKey ?: sp.getString("api_key", ""))

        // 旧支付基址迁移到默认 HTTPS 基址
        val storedPayBase = sp.getString("pay_base", PUBLIC_PAY_API)
        val migratedPayBase = migratedPayBase(storedPayBase)
        // Storage is rewritten only when the stored value was one of the legacy bases; other
        // values come back unchanged and are not rewritten.
        if (migratedPayBase != storedPayBase) {
            sp.edit().putString("pay_base", migratedPayBase).apply()
            log("支付基址已从明文 IP 迁移到 HTTPS：$migratedPayBase")
        }

        // 支付 API：intent → SP → 默认 HTTPS 基址
        payBase = validHttpUrl(intent?.getStringExtra("pay_api"))
            .ifEmpty { validHttpUrl(sp.getString("pay_base", PUBLIC_PAY_API)) }
            .ifEmpty { PUBLIC_PAY_API }.trimEnd('/')

        // TG 入口：intent 优先，SP 兜底
        tgUrl = validHttpUrl(intent?.getStringExtra("tg_url"))
            .ifEmpty { validHttpUrl(sp.getString("tg_url", "")) }
            .trimEnd('/')

        // ── 直达模式：跳过嗅探，直接用传入的播放地址 ──
        intent?.getStringExtra("direct")?.takeIf { it.isNotBlank() }?.let { raw ->
            pageUrl = intent?.getStringExtra("page") ?: ""
            // Only an http(s) page becomes the proxy's page; otherwise StreamProxy.pageUrl is set
            // to null.
            StreamProxy.pageUrl = pageUrl.takeIf { it.startsWith("http") }
            val forceApp = intent?.getBooleanExtra("as_app", false) ?: false
            log(if (forceApp) "=== direct 模式 → APP（跳过嗅探）===" else "=== direct 模式（跳过嗅探）===")
            log("page=${pageUrl.ifBlank { "-" }}")
            // 延迟一拍，等 WebView 就绪
            handler.postDelayed({
                // The synthetic hit has status 200 but probed false. openApp will probe its
                // manifest before launching, while startSecondHop plays it with an unknown
                // duration, so it starts at seek 0.
                val hit = Hit(raw, "m3u8", 0.0, emptyMap(), false)
                hit.status = 200
                if (forceApp) openApp(hit) else startSecondHop(hit)
            }, 600)
            // Returning here skips the home and demo branches, so the probe screen is left as is
            // until openApp or startSecondHop switches views.
            return
        }

        // 带 url / auto_sniff 参数或 mode=probe 时留在探针界面
        val paramUrl = intent?.getStringExtra("url")
        // Any non-blank url, the mere presence of auto_sniff, or mode=probe keeps the probe
        // screen; hasExtra counts auto_sniff=false too.
        val adbProbe = paramUrl?.isNotBlank() == true || intent?.hasExtra("auto_sniff") == true || intent?.getStringExtra("mode") == "probe"
        // 其余情况进入首页（或演示模式）
        if (!adbProbe) {
            // demo=true enters demo mode; every other launch shows the app.html home page.
            if (intent?.getBooleanExtra("demo", false) != true) enterHome() else enterDemo()
        }
    }

    // 旧支付基址换成默认 HTTPS 基址，其余原样返回
    private fun migratedPayBase(raw: String?): String {
        // Matching uses the trimmed value with trailing slashes removed, but a non-matching input
        // is returned as given (null becomes empty). For example, the legacy domain followed by a
        // slash maps to PUBLIC_PAY_API.
        val value = raw?.trim()?.trimEnd('/').orEmpty()
        return when (value) {
            LEGACY_PAY_API,
            LEGACY_PAY_DOMAIN -> PUBLIC_PAY_API
            else -> raw.orEmpty()
        }
    }

    /**
     * Returns the trimmed input only when it parses as http or https with a non-blank host,
     * otherwise an empty string that callers chain with ifEmpty. A relative path, a mailto URI or
     * a blank value all yield empty.
     */
    private fun validHttpUrl(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return ""
        return try {
            val uri = Uri.parse(value)
            val scheme = uri.scheme?.lowercase()
            if ((scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()) value else ""
        } catch (_: Exception) { "" }
    }

    // app.html 的公共查询参数（支付基址 / TG 入口 / 语言）
    private fun bridgeQuery(sep: String = "&"): String {
        val parts = mutableListOf<String>()
        if (payBase.isNotBlank()) parts.add("pay=" + java.net.URLEncoder.encode(payBase, "UTF-8"))
        if (tgUrl.isNotBlank()) parts.add("tg=" + java.net.URLEncoder.encode(tgUrl, "UTF-8"))
        if (langQuery.isNotBlank()) parts.add("lang=" + java.net.URLEncoder.encode(langQuery, "UTF-8"))
        return if (parts.isEmpty()) "" else sep + parts.joinToString("&")
    }

    // 首页：在 playerWeb 里加载 app.html
    private fun enterHome() {
        // demoMode false makes launchApp honour app_t again and drop loop=1.
        demoMode = false
        homeUiMode = true; homePageActive = true; appUiEntered = true
        hideProbeChrome(); immersive(false)
        sniffer.visibility = View.GONE
        playerWeb.visibility = View.VISIBLE
        // Bridge parameters go on the URL, so app.html learns payBase, tgUrl and the language
        // before any bridge call.
        playerWeb.loadUrl("${ASSET_BASE}app.html${bridgeQuery("?")}")
    }

    // 隐藏探针界面，只留 playerWeb 所在的那一格
    private fun hideProbeChrome() {
        chromeHidden = true
        // Treats the first child of the content view as the layout root and returns early if it is
        // missing. chromeHidden is already set by then. Only the root child that is playerWeb's
        // direct parent stays visible, so playerWeb must sit directly inside one of that root's
        // children.
        val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup? ?: return
        val player = playerWeb.parent as View
        for (i in 0 until root.childCount) {
            val v = root.getChildAt(i)
            v.visibility = if (v === player) View.VISIBLE else View.GONE
        }
    }

    // 沉浸式：隐藏系统栏，滑动时临时显示
    private fun immersive(on: Boolean) {
        immersiveActive = on
        val ctl = WindowCompat.getInsetsController(window, window.decorView)
        if (on) {
            // Bars hidden this way reappear briefly on a swipe and hide again on their own.
            ctl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctl.hide(WindowInsetsCompat.Type.systemBars())
        } else ctl.show(WindowInsetsCompat.Type.systemBars())
    }

    // 全屏：横屏 + 沉浸
    private fun applyFullscreen(on: Boolean) {
        // SENSOR_LANDSCAPE allows either landscape direction. Leaving fullscreen returns to USER
        // orientation and shows the system bars even if immersive mode was on before.
        if (on) { requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; immersive(true); fullscreenActive = true }
        else { requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER; immersive(false); fullscreenActive = false }
    }

    // 重新获得焦点时恢复沉浸
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after dialogs such as the audio picker, so the bars are hidden again
        // there.
        if (hasFocus && immersiveActive) immersive(true)
    }

    // 演示模式：预填演示片源，直接起 APP 播放
    private fun enterDemo() {
        // Makes launchApp force t=0 and add loop=1.
        demoMode = true
        // 识别接口沿用 app_api（或上次保存的）；片源可由 demo_src 指定
        val demoSrc = intent?.getStringExtra("demo_src")?.takeIf { it.startsWith("http") } ?: DEMO_STREAM
        keyInput.setText(DEMO_TOKEN)
        urlInput.setText(demoSrc)
        log("")
        log("片源 " + demoSrc)
        log("")
        log("识别密钥未填 → 用服务端 creds.local.json 里的凭证（公网部署的正常形态）")
        pageUrl = DEMO_PAGE; StreamProxy.pageUrl = pageUrl
        hideProbeChrome()
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        appUiEntered = true
        // The 300 ms delay lets the window settle before openApp reads the inputs and probes the
        // stream.
        immersive(true)
        val hit = Hit(demoSrc, "m3u8", 0.0, emptyMap(), false); hit.status = 200
        handler.postDelayed({ openApp(hit) }, 300)
    }

    /**
     * Both views get the same settings: JavaScript and DOM storage on, autoplay without a user
     * gesture, mixed content always allowed, and cookies including third-party cookies accepted
     * for that view.
     */
    private fun setupWebView(w: WebView) {
        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(w, true)
    }

    // ===== app.html 触发的解析 =====
    // app.html 调 JPSBridge.sniff(url)；嗅探结果经 window.__onSniff 推回页面
    private fun startSniffForApp(url: String) {
        // Mirrors startSniff but is driven by PlayerBridge.sniff. It changes no view visibility,
        // so app.html stays on screen. It sets appSniffMode so onHit and finishSniff report
        // through emitApp, and resets appDoneEmitted so the final list is pushed once.
        sniffToken++
        appSniffMode = true
        appDoneEmitted = false
        homeUiMode = true
        homePageActive = true
        sniffActive = true
        hits.clear()
        candidates = emptyList()
        selectedHit = null
        recommendedHit = null
        pageUrl = url
        sniffPageTitle = ""
        urlInput.setText(url)
        getSharedPreferences("probe", MODE_PRIVATE).edit().putString("last_url", url).apply()
        StreamProxy.pageUrl = url
        StreamProxy.resetStats()
        sniffStart = SystemClock.elapsedRealtime()
        sniffExtended = false
        sniffHitNotified = false
        sniffWindowMs = if (sniffWindowPrefMs > 0) sniffWindowPrefMs else SNIFF_WINDOW_MS
        log("=== \u9996\u9875\u89e3\u6790\u5f00\u59cb === $url")
        sniffer.loadUrl(url)
        // The token is read after the increment, so both scheduled callbacks belong to this run
        // and stop as soon as another run or endSniffSession bumps it.
        val token = sniffToken
        handler.postDelayed({ pollPage(token, 1) }, 2_000)
        handler.postDelayed({ finishSniff(token) }, sniffWindowMs)
    }

    /**
     * Incrementing the token voids pending polls, finishSniff, harvests and probe results.
     * appDoneEmitted=true blocks a late done push, and renderCandidates on the empty list hides
     * the native buttons.
     */
    private fun endSniffSession(reason: String) {
        sniffToken++
        appSniffMode = false
        appDoneEmitted = true
        sniffActive = false
        hits.clear()
        candidates = emptyList()
        selectedHit = null
        recommendedHit = null
        renderCandidates()
        log(reason)
    }

    private fun emitApp(json: String) {
        // Pushes only while app.html is the page in playerWeb. json is inlined as a JavaScript
        // argument, so callers pass a JSON object literal. The && guard makes the call a no-op
        // when the page has not defined __onSniff.
        if (!homePageActive) return
        try {
            playerWeb.evaluateJavascript("window.__onSniff&&window.__onSniff($json)", null)
        } catch (e: Exception) {
            log("! 回调页面失败：${e.message}")
        }
    }

    /**
     * idx is each entry's index in candidates at push time. PlayerBridge.play(idx) later reads
     * whatever candidates holds then, which renderCandidates can rebuild after every probe result.
     */
    private fun pushCandidatesToApp() {
        val arr = org.json.JSONArray()
        candidates.forEachIndexed { i, h ->
            val aud = org.json.JSONArray()
            h.audio.forEach { aud.put(org.json.JSONObject().put("name", it.name).put("lang", it.lang).put("default", it.isDefault)) }
            arr.put(org.json.JSONObject()
                .put("idx", i).put("url", h.url).put("kind", h.kind)
                .put("durationMs", h.durationMs).put("drm", h.drm)
                .put("acao", h.acao ?: "NONE").put("variants", h.variants)
                .put("probed", h.probed).put("status", h.status)
                .put("adSuspect", h.adSuspect).put("recommended", h.recommended)
                .put("usable", usable(h)).put("audio", aud))
        }
        // ready is sent immediately before done, and the done message carries the full array
        // including unusable and ad-suspect entries with their flags.
        emitApp(org.json.JSONObject().put("phase", "ready").toString())
        emitApp(org.json.JSONObject().put("phase", "done").put("hits", arr).toString())
    }

    private fun emitSniffDone() {
        // 每轮只推送一次候选列表
        if (!appDoneEmitted) { appDoneEmitted = true; pushCandidatesToApp() }
        appSniffMode = false
    }

    // 解析失败：通知 app.html
    private fun emitSniffError(code: String, message: String) {
        // Used for need_click and no_media from finishSniff; like emitSniffDone it clears
        // appSniffMode, so later hits no longer notify the page.
        emitApp(org.json.JSONObject().put("phase", "error").put("code", code).put("message", message).toString())
        appSniffMode = false
    }

    // ===== ① 嗅探 =====
    private fun startSniff() {
        // Probe-screen variant: it reads the URL field, shows the sniffer view and clears the
        // native list immediately, and leaves appSniffMode untouched.
        val url = urlInput.text.toString().trim()
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            log("✗ 请输入 http(s) 地址"); return
        }
        sniffToken++; val token = sniffToken
        sniffActive = true
        hits.clear(); candidates = emptyList(); selectedHit = null; recommendedHit = null; pageUrl = url
        getSharedPreferences("probe", MODE_PRIVATE).edit().putString("last_url", url).apply()
        StreamProxy.pageUrl = url
        // StreamProxy stats are reset per run, alongside the native list.
        candScroll.visibility = View.GONE; candidateList.removeAllViews(); StreamProxy.resetStats()
        sniffStart = SystemClock.elapsedRealtime()
        sniffExtended = false
        sniffHitNotified = false
        sniffWindowMs = if (sniffWindowPrefMs > 0) sniffWindowPrefMs else SNIFF_WINDOW_MS
        // The sniffer view becomes visible here so the operator can interact with the page, for
        // example to press play.
        sniffer.visibility = View.VISIBLE; playerWeb.visibility = View.GONE
        log(""); log("target: $url")
        sniffer.loadUrl(url)
        // The first poll comes at 2 s, and finishSniff is scheduled once for the whole window.
        handler.postDelayed({ pollPage(token, 1) }, 2_000); handler.postDelayed({ finishSniff(token) }, sniffWindowMs)
    }

    // 每 2s 采一次页面状态（标题 / video 数 / readyState / HTML 长度）
    private fun pollPage(token: Int, round: Int) {
        // Self-rescheduling poll. The next call is posted only from inside the JavaScript
        // callback, so the chain ends once the token changes or elapsed time passes sniffWindowMs.
        if (token != sniffToken) return           // 本轮已作废
        if (SystemClock.elapsedRealtime() - sniffStart > sniffWindowMs) return
        // Returns the title (first 40 chars), the video element count, readyState and the
        // outerHTML length as a JSON string, or {} if anything throws.
        val js = "(function(){try{return JSON.stringify({t:(document.title||'').slice(0,40)," +
            "v:document.querySelectorAll('video').length," +
            "r:document.readyState,l:document.documentElement.outerHTML.length})}catch(e){return '{}'}})()"
        sniffer.evaluateJavascript(js) { raw ->
            if (token != sniffToken) return@evaluateJavascript  // 回调到达时本轮已作废
            val sec = (SystemClock.elapsedRealtime() - sniffStart) / 1000
            log("[poll $sec" + raw.unquote())
            handler.postDelayed({ pollPage(token, round + 1) }, 2_000)
        }
    }

    // evaluateJavascript 回来的是 JSON 字符串字面量，剥引号/反转义
    private fun String?.unquote(): String {
        // evaluateJavascript delivers the JSON encoding of the script's result. A returned string
        // arrives quoted and escaped, and JSONTokener turns it back into plain text. Non-string
        // results such as numbers or arrays come back as raw text, a parse failure returns the
        // input, and null or the literal null becomes -.
        if (this == null || this == "null") return "-"
        return try {
            val v = org.json.JSONTokener(this).nextValue()
            if (v is String) v else this
        } catch (e: Exception) { this }
    }

    /**
     * Example: with the 45 s default and no hits, elapsed is about 45,000 ms, which is under
     * 100,000. The window becomes about 65,000 ms, finishSniff runs again 20 s later and, if still
     * empty, reports zero hits. With hits present it logs them, renders and ranks candidates, then
     * reports to app.html or starts autoplay.
     */
    private fun finishSniff(token: Int) {
        if (token != sniffToken) return           // 本轮已作废
        val elapsed = SystemClock.elapsedRealtime() - sniffStart
        // 零命中：补等一次
        if (hits.isEmpty() && !sniffExtended && elapsed < MAX_SNIFF_MS) {
            sniffExtended = true
            sniffWindowMs = elapsed + EXTEND_SNIFF_MS
            log("… 命中 0 条（已 ${elapsed / 1000}")
            handler.postDelayed({ finishSniff(token) }, EXTEND_SNIFF_MS)
            // Starts a poll right away, since the earlier chain may already have stopped at the
            // old window limit.
            pollPage(token, 0)
            return
        }
        log("=== ① 嗅探结束：命中 ${hits.size}")
        if (hits.isEmpty()) {
            log("✗ 零命中：页面没发出任何媒体请求（可能要先手动点播放）")
            // Zero hits means the page made no media request; in app mode the page gets
            // need_click.
            if (appSniffMode) emitSniffError("need_click", "这个站点要你自己点一下播放，才肯把地址交出来")
            return
        }
        hits.forEachIndexed { i, h ->
            log("  [$i] ${"%.2f".format(h.atSec)}s ${h.kind} main=${h.mainFrame} ${h.url.take(110)}")
        }
        val m3u8Count = hits.count { it.kind == "m3u8" }
        log("$m3u8Count" + (if (m3u8Count > 0) "请在候选列表里点选一条播放" else ""))
        renderCandidates()
        // A single candidate is preselected and rendered again so the button shows the selected
        // background.
        if (candidates.size == 1) {
            selectedHit = candidates.first()
            log("只有 1 条候选，已自动预选")
            renderCandidates()
        }
        // recommendedHit is found by identity; -1 means rankCandidates found no usable candidate
        // with a known duration.
        val top = candidates.indexOfFirst { it === recommendedHit }
        if (top >= 0) log("★ 推荐 #%d（时长 %.1fs）".format(top + 1, recommendedHit!!.durationMs / 1000.0))
        else log("⚠ 无推荐：没有可用且有时长的候选")
        candidates.forEachIndexed { i, h ->
            if (h.adSuspect) log("⚠ #%d 疑似广告（%.1fs）".format(i + 1, h.durationMs / 1000.0))
        }
        // Hits exist but none are m3u8 (only mpd or plain video), which app.html hears as
        // no_media.
        if (m3u8Count == 0) {
            if (appSniffMode) emitSniffError("no_media", "页面里没找到能播放的视频")
            return
        }
        // App-driven runs end here; auto_play applies only to probe-screen runs.
        if (appSniffMode) { emitSniffDone(); return }
        // auto_play：跳过人工确认，直接用推荐项起第二跳
        if (autoPlay) handler.postDelayed({
            // The pick falls back to the first m3u8 hit when nothing was recommended.
            val pick = recommendedHit ?: hits.firstOrNull { it.kind == "m3u8" }
            if (pick != null) { log("[auto_play=true] 跳过人工确认，沿用推荐项"); startSecondHop(pick) }
        }, 1500)
    }

    // 可用候选：探测过、2xx、非强 DRM
    private fun usable(h: Hit) = h.probed && h.status in 200..299 &&
        !h.drm.startsWith("strong") && h.drm != "html" && h.drm != "non-hls"

    // 基址中的主机名（去掉 scheme、userinfo、路径、端口）
    private fun hostOf(base: String) = base.substringAfter("://", base)
        .substringAfterLast('@').substringBefore('/').substringBefore(':').lowercase()
    private fun isLoopbackBase(base: String) = hostOf(base).let {
        it.contains("127.") || it.contains("localhost") || it.contains("0.0.0.0")
    }

    // 去重键：去掉 fragment 与 query
    private fun normUrl(u: String): String = u.substringBefore('#').substringBefore('?').trimEnd('/')

    // 同一去重键只留一条：优先可用的，其次时长更长的
    private fun dedupeCandidates(raw: List<Hit>): List<Hit> {
        // The LinkedHashMap keeps first-seen key order even when a later hit replaces the value.
        // Example: a.m3u8?sig=1 unprobed, then a.m3u8?sig=2 usable at 600,000 ms, share one key
        // and the second wins. Of two usable hits the longer stays, and on a tie the earlier one
        // is kept.
        val out = LinkedHashMap<String, Hit>()
        for (h in raw) {
            val key = normUrl(h.url)
            val prev = out[key]
            out[key] = when {
                prev == null -> h
                usable(h) && !usable(prev) -> h
                !usable(h) && usable(prev) -> prev
                h.durationMs > prev.durationMs -> h
                else -> prev
            }
        }
        return out.values.toList()
    }

    // 标记疑似广告，并在可用且时长>0 的候选中选出推荐项
    private fun rankCandidates() {
        // byMax covers every candidate, usable or not. Example: longest 1,800,000 ms, so a 15,000
        // ms entry is flagged because it is under 30,000 and 1,800,000 ≥ 45,000. A 40,000 ms entry
        // is not flagged, and nothing is flagged when the longest is under 30,000 ms.
        val byMax = candidates.maxOfOrNull { it.durationMs } ?: -1L
        candidates.forEach { h ->
            h.adSuspect = h.durationMs < AD_MAX_MS && byMax >= h.durationMs + AD_MAX_MS
            h.recommended = false
        }
        // Only usable candidates with a positive duration qualify. Order comes from the
        // MainActivityRank comparator chain wrapped around a renditions-ascending step, and the
        // first element wins; an empty list leaves recommendedHit null.
        recommendedHit = candidates.filter { usable(it) && it.durationMs > 0 }
            .sortedWith(MainActivityRankThenByAtSec(MainActivityRankThenByVariantsDesc(MainActivityRankCompareByDurationDesc()).thenBy { it.renditions }))
            .firstOrNull()
        recommendedHit?.recommended = true
    }

    // 刷新候选列表；首页/隐藏探针界面时不显示
    private fun renderCandidates() {
        // Candidates and ranking are recomputed on every call, even when the list stays hidden,
        // because finishSniff, the app push and PlayerBridge.play all read candidates.
        candidates = dedupeCandidates(hits.filter { it.kind == "m3u8" })
        candidateList.removeAllViews()
        if (candidates.isEmpty()) { candScroll.visibility = View.GONE; return }
        rankCandidates()
        // In home mode or with the probe screen hidden, ranking still runs but no buttons are
        // built.
        if (homeUiMode || chromeHidden) { candScroll.visibility = View.GONE; return }
        candScroll.visibility = View.VISIBLE
        candidates.forEachIndexed { i, h ->
            candidateList.addView(Button(this).apply {
                isAllCaps = false
                textSize = 9.5f
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setPadding(16, 8, 16, 8)
                text = candidateLabel(i, h)
                // Unusable rows get dimmer text. The selected, recommended and remaining rows get
                // three distinct backgrounds, with selection taking precedence over
                // recommendation.
                setTextColor(if (usable(h)) 0xFF101010.toInt() else 0xFF8A8A8A.toInt())
                setBackgroundColor(if (h === selectedHit) 0xFFB3E5FC.toInt()
                    else if (h.recommended) 0xFFFFE082.toInt() else 0xFFF5F5F5.toInt())
                // The captured index i points into the candidates list that was current when this
                // button was built.
                setOnClickListener { confirmAndPlay(i) }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 4 })
        }
    }

    /**
     * The first matching state wins: not yet probed, non-2xx status, strong DRM, and only then the
     * details. drm values html or non-hls fall through to the detail branch even though usable
     * rejects them. The ad-suspect tag is appended in every case, followed by a short URL on a
     * second line.
     */
    private fun candidateLabel(i: Int, h: Hit): String {
        val sb = StringBuilder("#${i + 1} ")
        if (h.recommended) sb.append("★推荐 ")
        when {
            !h.probed -> sb.append("探测中… ")
            h.status !in 200..299 -> sb.append("HTTP ${h.status} ")
            h.drm.startsWith("strong") -> sb.append("强DRM(").append(h.drm).append(") ")
            else -> {
                if (h.durationMs > 0) sb.append("%.1fs ".format(h.durationMs / 1000.0))
                else sb.append("时长未知 ")
                if (h.variants > 0) sb.append(h.variants).append("档 ")
                if (h.renditions > 0) sb.append(h.renditions).append("轨 ")
                // Track names are listed only when there is more than one audio rendition, using
                // the MainActivityCandidateLabel transform.
                if (h.audio.size > 1) sb.append("[").append(h.audio.joinToString("/", transform = MainActivityCandidateLabel)).append("] ")
                sb.append("ACAO=${h.acao ?: "NONE"}").append(' ')
            }
        }
        if (h.adSuspect) sb.append("疑似广告")
        return sb.toString().trim() + "\n" + shortUrl(h.url)
    }

    // 短地址：路径段多于 2 段时只显示末两段
    private fun shortUrl(u: String): String {
        // The split keeps the scheme and the host as segments. Example: a URL with a scheme, a
        // host and one file gives three parts, so the result is .../host/file.m3u8. A query or
        // fragment is removed before counting, and two parts or fewer fall back to the first 70
        // characters of the full URL.
        val parts = u.substringBefore('#').substringBefore('?').split('/').filter { it.isNotEmpty() }
        return if (parts.size <= 2) u.take(70) else ".../" + parts.takeLast(2).joinToString("/")
    }

    private fun confirmAndPlay(index: Int) {
        // Stale indexes return silently; unusable entries are refused with their status and drm
        // logged.
        val h = candidates.getOrNull(index) ?: return
        if (!usable(h)) {
            log("✗ #${index + 1} 不可用：HTTP ${h.status} drm=${h.drm.ifEmpty { "-" }}")
            return
        }
        // Re-rendering highlights the choice before the second hop hides the probe view.
        selectedHit = h
        renderCandidates()
        log("=== 用户确认候选 #${index + 1}${"（%.1fs）".format(h.durationMs / 1000.0)} ===")
        startSecondHop(h)
    }

    /**
     * 本地代理：player 请求 /__proxy?…，这里解出上游地址，由 StreamProxy 原生取回后作为响应返回。
     */
    private fun serveProxy(request: WebResourceRequest): WebResourceResponse {
        // The u parameter is a ticket produced by StreamProxy; a ticket that is missing or does
        // not decode gives 400.
        val ticket = request.url.getQueryParameter("u")
        val upstream = ticket?.let { StreamProxy.decode(it) }
        if (upstream == null) {
            log("! proxy 400 票据无效 ${request.url.toString().take(80)}"); return proxyError(400, "bad ticket")
        }
        // The Range header is matched case-insensitively and forwarded so seeking and byte-range
        // segment requests keep working through the proxy.
        val range = request.requestHeaders?.entries?.firstOrNull { it.key.equals("Range", true) }?.value
        return try {
            val r = StreamProxy.fetch(upstream, range)
            // HLS 清单与文本类显式声明 UTF-8
            val enc = if (r.mime.contains("mpegurl", true) || r.mime.startsWith("text/")) "UTF-8" else null
            WebResourceResponse(r.mime, enc, r.status, reasonOf(r.status), r.headers, r.body)
        } catch (e: Exception) {
            // Any fetch exception becomes a 502 response instead of propagating into the WebView.
            log("! proxy 502 ${e.message ?: e.javaClass.simpleName} ${upstream.takeLast(60)}")
            proxyError(502, "upstream error")
        }
    }

    private fun proxyError(status: Int, msg: String) = WebResourceResponse(
        "text/plain", "UTF-8", status, reasonOf(status),
        mapOf("Content-Type" to "text/plain"), msg.byteInputStream())

    /**
     * WebResourceResponse rejects an empty reason phrase, so codes not listed here get Status N,
     * for example Status 429.
     */
    private fun reasonOf(status: Int) = when (status) {
        200 -> "OK"; 206 -> "Partial Content"; 301 -> "Moved Permanently"; 302 -> "Found"
        304 -> "Not Modified"; 400 -> "Bad Request"; 403 -> "Forbidden"; 404 -> "Not Found"
        502 -> "Bad Gateway"; else -> "Status $status"
    }

    /**
     * .m3u8 and .mpd are plain substring checks, so they also match inside a query. Only the video
     * extensions must end the URL or come right before ? or #. Examples: /play?f=a.m3u8 gives
     * m3u8, /clip.mp4?t=1 gives video, and /clip.mp4x gives null.
     */
    private fun classify(u: String): String? {
        val l = u.lowercase(Locale.US)
        return when {
            l.contains(".m3u8") -> "m3u8"
            l.contains(".mpd") -> "mpd"
            Regex("\\.(mp4|m4v|webm|flv)(\\?|#|$)").containsMatchIn(l) -> "video"
            else -> null
        }
    }

    // ===== 页面变量采集：扫描页面全局变量里的 .m3u8 地址 =====
    private fun harvestPageUrls(token: Int) {
        // Scheduled by SniffClient.onPageFinished; it skips voided runs and, in app mode, runs
        // only while app.html is the page in playerWeb.
        if (!sniffActive || token != sniffToken) return  // 本轮已作废
        if (appSniffMode && !homePageActive) return
        // Walks every window property to depth 5, with at most 30,000 nodes overall and 200 per
        // global. It unescapes \/ and trims trailing punctuation, then keeps up to 10 URLs whose
        // path ends in .m3u8, one per distinct path, and skips strings that contain data: or
        // blob:.
        val js = "(function(){try{var out=[],seen={},nodes=0,propNodes=0,MAXN=30000,MAXPROP=200,MAXOUT=10,stop=false,deepCut=0,hits=0;" +
            "var RE=/https?:\\/\\/[^\\s\"'<>\\\\]+/gi;" +
            // 判环：WeakSet（不支持时退回数组）；DOM 对象跳过
            "var OBJSEEN=(typeof WeakSet!=='undefined')?new WeakSet():null;var OBJLIST=[];" +
            "function seenObj(o){if(OBJSEEN){if(OBJSEEN.has(o))return true;OBJSEEN.add(o);return false;}" +
              "for(var i=0;i<OBJLIST.length;i++){if(OBJLIST[i]===o)return true;}OBJLIST.push(o);return false;}" +
            "function isDom(v){try{if(typeof Window!=='undefined'&&v instanceof Window)return true;" +
              "if(typeof Document!=='undefined'&&v instanceof Document)return true;" +
              "if(typeof Node!=='undefined'&&v instanceof Node)return true;" +
              "if(typeof Element!=='undefined'&&v instanceof Element)return true;" +
            "}catch(e){}return false;}" +
            "function clean(u){var bad='.,;:!?)]}>\u3002\uff0c\uff1b\u3001';while(u.length&&bad.indexOf(u.charAt(u.length-1))>=0){u=u.slice(0,-1);}return u;}" +
            "function pathOf(u){var a=u.indexOf('?');var v=a>=0?u.slice(0,a):u;var b=v.indexOf('#');if(b>=0)v=v.slice(0,b);return v;}" +
            "function isHls(p){return p.slice(-5).toLowerCase()==='.m3u8';}" +
            "function pushStr(s){if(stop||typeof s!=='string')return;" +
              // 跳过含 data:/blob: 的字符串
              "if(/(^|\\s)(data|blob):/i.test(s))return;" +
              "var t=s.split('\\\\/').join('/');var m=t.match(RE);if(!m)return;" +
              "for(var i=0;i<m.length;i++){hits++;var u=clean(m[i]);if(u.length>2000)continue;" +
                "var p=pathOf(u);if(!isHls(p))continue;if(seen[p])continue;seen[p]=1;out.push(u);" +
                "if(out.length>=MAXOUT){stop=true;return;}}}" +
            // 深度优先遍历；deepCut 记录因深度上限被剪掉的节点数
            "function walk(v,d){if(stop||nodes>=MAXN||propNodes>=MAXPROP)return;if(v===null||v===undefined)return;var t=typeof v;" +
              "if(t==='string'){nodes++;propNodes++;pushStr(v);return;}" +
              "if(t!=='object')return;if(d>=5){deepCut++;return;}if(isDom(v))return;" +
              "if(seenObj(v))return;var keys;try{keys=Object.keys(v);}catch(e){return;}nodes++;propNodes++;for(var i=0;i<keys.length;i++){" +
                "if(stop||nodes>=MAXN||propNodes>=MAXPROP)return;" +
                "var nv;try{nv=v[keys[i]];}catch(e){continue;}walk(nv,d+1);}}" +
            // 每个全局变量单独计 propNodes 预算
            "var names;try{names=Object.getOwnPropertyNames(window);}catch(e){return '[]';}" +
            "for(var i=0;i<names.length;i++){if(stop||nodes>=MAXN)break;var val;try{val=window[names[i]];}catch(e){continue;}propNodes=0;walk(val,1);}" +
            // 零命中时留下诊断计数，供 logHarvestZero 读取
            "if(out.length===0){try{window.__jpsHarvestDiag={n:nodes,d:deepCut,h:hits};}catch(e){}}" +
            "return JSON.stringify(out);}catch(e){return '[]';}})()"
        sniffer.evaluateJavascript(js) { raw ->
            if (!sniffActive || token != sniffToken) return@evaluateJavascript  // 回调到达时本轮已作废
            if (appSniffMode && !homePageActive) return@evaluateJavascript
            val txt = raw.unquote()
            // Anything but a JSON array, such as an error string, is ignored.
            if (!txt.startsWith("[")) return@evaluateJavascript
            val arr = try { org.json.JSONArray(txt) } catch (e: Exception) { return@evaluateJavascript }
            val urls = ArrayList<String>()
            val seen = HashSet<String>()
            for (i in 0 until arr.length()) {
                val u = arr.optString(i, "")
                // The page's list is filtered again on the native side with the same length,
                // scheme and .m3u8 limits, deduplicated by the address without query or fragment,
                // and capped at 10.
                if (u.isNotBlank() && u.length <= 2000 && !u.lowercase(Locale.US).let { it.startsWith("blob:") || it.startsWith("data:") } &&
                    u.lowercase(Locale.US).contains(".m3u8")) {
                    // 去掉 query/fragment 去重
                    val key = u.substringBefore('?').substringBefore('#')
                    if (seen.add(key)) { urls.add(u); if (urls.size >= 10) break }
                }
            }
            // An empty result triggers a separate read of the diagnostic counters the script left
            // behind.
            if (urls.isEmpty()) {
                logHarvestZero(token)
                return@evaluateJavascript
            }
            log("页面变量采集：${urls.size}")
            // The referer is the run's page if it is http, otherwise the sniffer's current URL,
            // otherwise empty.
            val ref = if (pageUrl.startsWith("http")) pageUrl else sniffer.url?.takeIf { it.startsWith("http") }.orEmpty()
            val ua = try { sniffer.settings.userAgentString.orEmpty() } catch (e: Exception) { "" }
            for (u in urls) {
                log("  [var] ${u.take(110)}")
                val host = try { Uri.parse(u).host.orEmpty() } catch (e: Exception) { "" }
                val savedHeaders = if (host.isNotBlank()) StreamProxy.headerJar[host].orEmpty() else emptyMap<String, String>()
                val h = HashMap<String, String>()
                if (ref.isNotBlank()) h["Referer"] = ref
                if (ua.isNotBlank()) h["User-Agent"] = ua
                // 合并该主机此前记下的请求头
                savedHeaders.forEach { (k, v) -> if (v.isNotBlank()) h[k] = v }
                // onHit ignores URLs already in hits, so harvesting again after later page loads
                // does not duplicate entries.
                onHit(u, "m3u8", h, false)
            }
        }
    }

    // 零命中诊断：读取采集脚本留下的计数并删除
    private fun logHarvestZero(token: Int) {
        // Reads and deletes window.__jpsHarvestDiag, so each set of counters is reported once;
        // missing counters read as 0.
        val js = "(function(){try{var d=window.__jpsHarvestDiag||{};try{delete window.__jpsHarvestDiag}catch(e){}" +
            "return JSON.stringify({n:d.n||0,d:d.d||0,h:d.h||0});}catch(e){return '{}';}})()"
        sniffer.evaluateJavascript(js) { raw ->
            if (!sniffActive || token != sniffToken) return@evaluateJavascript
            val txt = raw.unquote()
            // A parse failure logs an empty line and stops.
            val d = try { org.json.JSONObject(txt) } catch (e: Exception) { log(""); return@evaluateJavascript }
            log("页面变量采集 0 条：节点 ${d.optInt("n", 0)} 深度截断 ${d.optInt("d", 0)} URL ${d.optInt("h", 0)}")
        }
    }

    // 记录一条命中；候选类型的命中异步探测 manifest，结果写回同一条 hit
    private fun onHit(url: String, kind: String, headers: Map<String, String>, mainFrame: Boolean) {
        // Exact-URL duplicates are dropped here, while near-duplicates differing only in query
        // survive until dedupeCandidates.
        if (!sniffActive) return
        if (hits.any { it.url == url }) return
        val token = sniffToken   // 本命中所属轮次；探测结果到达时本轮已作废则丢弃
        val at = (SystemClock.elapsedRealtime() - sniffStart) / 1000.0
        val hit = Hit(url, kind, at, headers, mainFrame)
        hits += hit
        // Headers are remembered for the proxy before the kind check, so mpd and video hits also
        // record them.
        StreamProxy.rememberHeaders(url, headers)
        log("[hit ${"%.2f".format(at)}s] $kind main=$mainFrame ${url.take(110)}")
        val ref = pick(headers, "Referer")
        val ori = pick(headers, "Origin")
        val cke = pick(headers, "Cookie")
        log("     referer=${ref?.take(50) ?: "-"} origin=${ori ?: "-"} cookieLen=${cke?.length ?: 0}")
        // Only m3u8 hits are announced to app.html and probed.
        if (kind != "m3u8") { return }

        if (appSniffMode && !sniffHitNotified) {
            sniffHitNotified = true
            emitApp("""{"phase":"hit"}""")
        }

        // Only Referer, Origin and User-Agent go to the probe; the Cookie header is logged by
        // length but not passed on.
        val probeHeaders = mutableMapOf<String, String>()
        pick(headers, "Referer")?.let { probeHeaders["Referer"] = it }
        pick(headers, "Origin")?.let { probeHeaders["Origin"] = it }
        pick(headers, "User-Agent")?.let { probeHeaders["User-Agent"] = it }
        // The manifest fetch runs on its own thread; all writes to the hit happen back on the main
        // thread.
        Thread {
            val info = ManifestProbe.fetch(url, probeHeaders)
            handler.post {
                if (token != sniffToken) { log("     ↷ 本轮已作废，丢弃这条探测结果"); return@post }
                hit.probed = true
                hit.status = info.status
                hit.durationMs = info.durationMs
                hit.variants = info.variants
                hit.renditions = info.renditions
                hit.drm = info.drm
                hit.acao = info.acao
                hit.error = info.error
                hit.audio = info.audio
                log("     → HTTP ${info.status} ACAO=${info.acao ?: "NONE"} dur=${"%.1f".format(info.durationMs / 1000.0)}s " +
                        "variants=${info.variants} renditions=${info.renditions} drm=${info.drm}" +
                        if (info.error != null) " err=${info.error}" else "")
                if (info.audio.isNotEmpty()) log(info.audio.mapIndexed { ai, a -> "#$ai ${a.name}" + (if (a.lang.isNotBlank()) "/${a.lang}" else "") + (if (a.isDefault) "（默认）" else "") }.joinToString(" | "))
                // Re-rendering after each result keeps dedupe, ad flags and the recommendation
                // current as durations arrive.
                renderCandidates()
                // 已有可用且时长 ≥30s 的候选时，不等嗅探窗口结束就推送
                if (appSniffMode) {
                    // Example: a usable candidate at 1,425,000 ms already passes the 30,000 ms
                    // bar, so the page gets the list before the window ends, while a 12,000 ms
                    // pre-roll alone would not trigger it.
                    val maxDur = candidates.filter { usable(it) }.maxOfOrNull { it.durationMs } ?: -1L
                    if (maxDur >= AD_MAX_MS) {
                        log("     → 已有可用候选，提前推送选流页（不等嗅探窗口）")
                        // This early push leaves appDoneEmitted unset, so later probe results and
                        // finishSniff can push an updated list again.
                        pushCandidatesToApp()
                    }
                }
            }
        }.start()
    }

    /**
     * Returns the first header whose name matches case-insensitively, or null.
     */
    private fun pick(headers: Map<String, String>, key: String): String? =
        headers.entries.firstOrNull { it.key.equals(key, true) }?.value

    // ===== 起 APP 播放页（app.html） =====
    private fun openApp(h: Hit) {
        // The base must start with http. It is saved unless it is loopback, and the key is saved
        // in every case before any probing starts.
        val base = apiInput.text.toString().trim().trimEnd('/')
        val key = keyInput.text.toString().trim()
        if (!base.startsWith("http")) { log("✗ API 基址要以 http 开头"); return }
        // 回环地址只本次使用，不写回 SP
        val loopback = isLoopbackBase(base)
        if (loopback) log("⚠ API 基址是回环地址（仅本机可达），本次照用但不写回 SP")
        val sp = getSharedPreferences("probe", MODE_PRIVATE).edit()
        if (!loopback) sp.putString("api_base", base)
        sp.putString("api_key", key).apply()
        // An unprobed m3u8 hit, for example from direct or demo mode, is probed first with all its
        // captured headers so duration and audio tracks are known before launch.
        if (!h.probed && h.kind == "m3u8") {
            log("先探测 manifest（时长 / 音轨）…")
            Thread {
                val info = ManifestProbe.fetch(h.url, h.headers)
                handler.post {
                    h.probed = true; h.status = info.status; h.durationMs = info.durationMs
                    h.variants = info.variants; h.renditions = info.renditions; h.drm = info.drm
                    h.acao = info.acao; h.error = info.error; h.audio = info.audio
                    log("     → HTTP ${info.status} dur=${"%.1f".format(info.durationMs / 1000.0)}s variants=${info.variants} renditions=${info.renditions} drm=${info.drm}")
                    if (info.audio.isNotEmpty()) log(info.audio.mapIndexed { ai, a -> "#$ai ${a.name}" + (if (a.lang.isNotBlank()) "/${a.lang}" else "") + (if (a.isDefault) "（默认）" else "") }.joinToString(" | "))
                    chooseAudioThenOpen(h)
                }
            }.start()
        } else chooseAudioThenOpen(h)
    }

    // 多音轨时先弹窗选择；app_at 可直接指定音轨下标，单轨传 -1
    private fun chooseAudioThenOpen(h: Hit) {
        // app_at skips the dialog; an index past the track list becomes -1, so for example
        // app_at=3 with two tracks sends no at parameter.
        val appAt = intent?.getIntExtra("app_at", -1) ?: -1
        if (appAt >= 0) { launchApp(h, if (appAt < h.audio.size) appAt else -1); return }
        if (h.audio.size <= 1) { launchApp(h, -1); return }
        // Preselection order: the default track, then the first that prefersJapanese matches, then
        // index 0.
        var selected = h.audio.indexOfFirst { it.isDefault }.takeIf { it >= 0 }
                ?: h.audio.indexOfFirst { prefersJapanese(it) }.takeIf { it >= 0 }
                ?: 0
        val items = h.audio.map { a ->
            val tags = buildList {
                if (a.lang.isNotBlank()) add(a.lang)
                if (a.isDefault) add("默认")
                if (prefersJapanese(a)) add("日语")
            }
            a.name + if (tags.isEmpty()) "" else "  (${tags.joinToString("、")})"
        }.toTypedArray()
        // The dialog's listener updates selected, and the positive button launches with the last
        // selection; cancel does nothing.
        android.app.AlertDialog.Builder(this)
            .setTitle("${h.audio.size} 条音轨，选一条生成字幕")
            .setSingleChoiceItems(items, selected) { _, which -> selected = which }
            .setPositiveButton("开始生成字幕") { _, _ -> launchApp(h, selected) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun prefersJapanese(a: AudioRendition): Boolean {
        // A plain substring test on lang and name together, so a lang of ja-JP or a name
        // containing ja both count.
        val code = "${a.lang} ${a.name}".lowercase()
        return code.contains("ja") || code.contains("日") || code.contains("japanese")
    }

    /**
     * Builds the app.html URL from the current inputs and the chosen hit, switches to playerWeb,
     * stops the sniffed page's media and leaves home mode so emitApp goes quiet.
     */
    private fun launchApp(h: Hit, audioIndex: Int) {
        val base = apiInput.text.toString().trim().trimEnd('/')
        val key = keyInput.text.toString().trim()
        // Demo mode always starts at 0; otherwise a missing or negative app_t also gives 0.
        val appT = if (demoMode) 0 else (intent?.getIntExtra("app_t", -1) ?: -1)
        val seek = if (appT >= 0) appT else 0
        // 来源页：本轮 pageUrl → 输入框地址 → 播放地址本身
        val openPage = pageUrl.takeIf { it.startsWith("http") }
            ?: urlInput.text.toString().trim().takeIf { it.startsWith("http") }
            ?: h.url
        val mute = intent?.getBooleanExtra("app_mute", false) ?: false
        val appBuf = intent?.getIntExtra("app_buf", 0) ?: 0
        // app_ts 未给时不带 src_ts 参数
        val hasAppTs = intent?.hasExtra("app_ts") == true
        // src_ts is sent as 1 or 0 only when app_ts was present in the intent.
        val appTs = if (hasAppTs) {
            val v = intent.getBooleanExtra("app_ts", true); if (v) "1" else "0"
        } else ""
        fun q(v: String) = Uri.encode(v)
        // chunk=6000 is fixed. at, src_ts, mute, buf, title and key are optional, and bridgeQuery
        // adds the pay, tg and lang parameters with &.
        val appUrl = "${ASSET_BASE}app.html?src=${q(h.url)}&page=${q(openPage)}" +
            (if (sniffPageTitle.isNotBlank()) "&title=${q(sniffPageTitle)}" else "") +
            "&api=${q(base)}" + (if (key.isNotBlank()) "&key=${q(key)}" else "") +
            "&t=$seek&proxy=${if (proxyEnabled) 1 else 0}&chunk=6000" +
            (if (audioIndex >= 0) "&at=$audioIndex" else "") +
            (if (appTs.isNotEmpty()) "&src_ts=$appTs" else "") +
            (if (mute) "&mute=1" else "") +
            (if (appBuf > 0) "&buf=$appBuf" else "") +
            (if ("".isNotBlank()) "" + q("") else "") +
            (if (demoMode) "&loop=1" else "") +
            bridgeQuery()
        StreamProxy.pageUrl = openPage
        sniffer.visibility = View.GONE; playerWeb.visibility = View.VISIBLE; stopPageMedia()
        if (fullscreenActive) applyFullscreen(false)
        if (appUiEntered) immersive(true)
        // Clearing homePageActive stops emitApp from calling into the player page with sniff
        // updates.
        homeUiMode = false; homePageActive = false
        log(""); log("api=${base} key=${if (key.isNotBlank()) "***" else ""}")
        log("src=${h.url.take(110)}")
        playerWeb.loadUrl(appUrl)
    }

    // ===== ② 第二跳：用嗅探到的播放地址在 player.html 中起播 =====
    private fun startSecondHop(preset: Hit? = null) {
        // The preset comes first, so direct mode and autoplay bypass any earlier selection.
        val h = preset ?: selectedHit ?: recommendedHit ?: hits.firstOrNull { it.kind == "m3u8" }
        if (h == null) { log("✗ 还没有播放地址：先点「① 嗅探」"); return }
        if (selectedHit == null && preset == null) log("⚠ 未手动确认候选，暂用推荐项（建议在候选列表里点选）")
        // Example: durationMs 300,000 gives 300 s and a start at min(60, 150) = 60 s; 50,000 ms
        // gives 25 s; 8,000 ms or an unknown duration (-1) gives 0.
        val durSec = if (h.durationMs > 0) h.durationMs / 1000.0 else 0.0
        // 时长 >8s 时从一半处起播，最多 60s
        val autoSeek = if (durSec <= 8.0) 0 else minOf(60.0, durSec / 2.0).toInt()
        // Every value going into player.html is URL-encoded except the numeric ones.
        val q = "src=${Uri.encode(h.url)}&sec=$runSec&seek=$autoSeek&proxy=${if (proxyEnabled) 1 else 0}" +
                (if (seekPlan.isNotBlank()) "&seek_plan=${Uri.encode(seekPlan)}" else "") +
                "&seek_gap=$seekGapSec" + (if (probeSec > 0) "&probe=$probeSec" else "")
        val playUrl = ASSET_BASE + "player.html?" + q
        // 代理的 Referer：本轮 pageUrl，为空时用输入框里的 http 地址
        val streamPage = pageUrl.takeIf { it.isNotBlank() } ?: urlInput.text.toString().trim().takeIf { it.startsWith("http") }
        // This may be null when neither pageUrl nor the input field holds an address.
        StreamProxy.pageUrl = streamPage
        // Stopping the sniffed page's media keeps its own playback from overlapping the second
        // hop.
        sniffer.visibility = View.GONE; playerWeb.visibility = View.VISIBLE; stopPageMedia()
        log("=== ② 第二跳起播 ===")
        log("时长 %.1fs 起播点 %ds %s".format(durSec, autoSeek, h.url.take(120)))
        log("proxy=${if (proxyEnabled) "ON（同源拦截 → 原生取流）" else "OFF（WebView 直连上游）"}")
        log("referer=${StreamProxy.pageUrl ?: "-"}")
        log("player: ${playUrl.take(150)}")
        playerWeb.loadUrl(playUrl)
    }

    // 签名有效期测试：同一地址在 0 / 30s / 2min 各探测一次
    private fun startSigTiming() {
        // Schedules probes at 0, 30 s and 120 s, each on a fresh thread, with no sniffToken check,
        // so they finish even if a new run starts. Each result fills its slot, and the 120 s
        // result prints the verdict, counting any slot still at 0 as a failure.
        val h = selectedHit ?: recommendedHit ?: hits.firstOrNull { it.kind == "m3u8" }
        if (h == null) { log("✗ 还没有播放地址：先点「① 嗅探」再测签名"); return }
        log(shortUrl(h.url))
        val probeHeaders = mutableMapOf<String, String>()
        pick(h.headers, "Referer")?.let { probeHeaders["Referer"] = it }
        pick(h.headers, "Origin")?.let { probeHeaders["Origin"] = it }
        pick(h.headers, "User-Agent")?.let { probeHeaders["User-Agent"] = it }
        log("")
        val offsets = longArrayOf(0L, 30_000L, 120_000L)
        val statuses = IntArray(offsets.size)
        for (i in offsets.indices) {
            val delay = offsets[i]
            handler.postDelayed({
                Thread {
                    val info = ManifestProbe.fetch(h.url, probeHeaders)
                    handler.post {
                        log("③ T+%ds HTTP %d dur=%.1fs drm=%s%s".format(delay / 1000, info.status, info.durationMs / 1000.0, info.drm,
                                if (info.error != null) " err=${info.error}" else ""))
                        statuses[i] = info.status
                        if (offsets[i] == 120_000L) {
                            val bad = offsets.indices.filter { statuses[it] != 200 }
                            log(if (bad.isEmpty()) "③ 完成：三次均 200 → 签名在 2 分钟内有效"
                                else "③ 完成：" + bad.joinToString("、") { "T+${offsets[it] / 1000}s HTTP ${statuses[it]}" } + " 失败 → 签名有时效或被拒")
                        }
                    }
                }.start()
            }, delay)
        }
    }

    // 停止原站页面里的所有音视频元素
    private fun stopPageMedia() {
        // Runs in the sniffer view, not playerWeb, and returns how many video or audio elements it
        // paused and emptied.
        val js = "(function(){var n=0;document.querySelectorAll('video,audio').forEach(function(v){" +
            "try{v.pause();v.removeAttribute('src');v.load();n++;}catch(e){}});return n;})()"
        // r is the JSON text of the count, or null if the script could not run.
        sniffer.evaluateJavascript(js) { r -> log("已停止原站页面播放（$r 个媒体元素）") }
    }

    /**
     * Reads from the probe.log file, not the on-screen view, so entries from earlier sessions are
     * included; only the last 100,000 characters are kept.
     */
    private fun buildLogText(): String {
        val f = File(filesDir, "probe.log")
        val txt = try { if (f.exists()) f.readText() else "" } catch (e: Exception) { "" }
        return txt.takeLast(LOG_EXPORT_CHARS).ifBlank { "（暂无日志）" }
    }

    // 复制日志到剪贴板
    private fun copyLog() {
        // The toast reports the copied length and hints that a long press shares the log.
        val txt = buildLogText()
        try {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("JPS Probe Log", txt))
            android.widget.Toast.makeText(this, "${txt.length} 字符，长按按钮可分享", android.widget.Toast.LENGTH_LONG).show()
            log("日志已复制到剪贴板（${txt.length}")
        } catch (e: Exception) { log("✗ 复制日志失败：${e.message}") }
    }

    // 长按：通过系统分享面板导出日志
    private fun shareLog() {
        // The same tail as copyLog goes into EXTRA_TEXT, and the chooser lets the user pick the
        // target.
        val txt = buildLogText()
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "JPS Probe 日志")
            putExtra(Intent.EXTRA_TEXT, txt)
        }
        try { startActivity(Intent.createChooser(send, "导出 probe.log")) }
        catch (e: Exception) { log("✗ 分享日志失败：${e.message}") }
    }

    private fun log(line: String) {
        // Calls from other threads are reposted here, so view updates and file appends stay on the
        // main thread and in order.
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { log(line) }; return }
        val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        val msg = "[$ts] $line"
        // Logcat receives the line without the timestamp; the view and the file get the
        // timestamped form.
        Log.i(TAG, line)
        logView.append(msg + "\n")
        // Scrolling is posted so it runs after the appended text has been laid out.
        logScroll.post { logScroll.scrollTo(0, logView.height) }
        try { File(filesDir, "probe.log").appendText(msg + "\n") } catch (_: Exception) {}
    }

    override fun onDestroy() {
        // Pending sniff steps are cancelled before the views are destroyed, so no posted callback
        // touches a destroyed WebView.
        handler.removeCallbacksAndMessages(null)
        try { sniffer.destroy() } catch (_: Exception) {}
        try { playerWeb.destroy() } catch (_: Exception) {}
        super.onDestroy()
    }

    // ===== 播放页 ↔ 原生 的桥 =====
    private var candidates: List<Hit> = emptyList()  // 当前候选列表，供 JS 端按 idx 取用
    /**
     * Also makes launchApp ignore app_t and start at 0.
     */
    private var demoMode = false                       // 演示模式：循环播放

    /**
     * JavascriptInterface methods run on a WebView background thread. Methods that touch views or
     * sniff state hop to handler or runOnUiThread, while chunk and report call log directly, which
     * reposts itself.
     */
    private inner class PlayerBridge {
        @android.webkit.JavascriptInterface
        fun chunk(offsetMs: Long, bytes: Int) {
            log("  chunk offset=${offsetMs}ms size=${bytes}B")
        }

        @android.webkit.JavascriptInterface
        fun back() {
            // Closes the activity on request from the page.
            runOnUiThread { finish() }
        }

        @android.webkit.JavascriptInterface
        fun sniff(url: String) {
            val u = url.trim()
            // Non-http(s) input from the page is ignored without a log line.
            if (!u.startsWith("http://") && !u.startsWith("https://")) return
            handler.post { startSniffForApp(u) }
        }

        @android.webkit.JavascriptInterface
        fun play(idx: Int) {
            // idx indexes the candidates list at the moment the posted block runs; a missing index
            // is logged.
            handler.post {
                val h = candidates.getOrNull(idx)
                if (h == null) { log("✗ play：没有第 $idx 条候选"); return@post }
                openApp(h)
            }
        }

        @android.webkit.JavascriptInterface
        fun home() {
            handler.post {
                // 退出播放：恢复竖屏与系统栏，作废当前解析，回首页
                if (fullscreenActive) applyFullscreen(false) else immersive(false)
                stopPageMedia()
                // The session is voided before app.html reloads, so no late result reaches the new
                // page.
                endSniffSession("回首页：上一轮解析会话已作废")
                appSniffMode = false; appDoneEmitted = true
                homeUiMode = true; homePageActive = true
                playerWeb.loadUrl("${ASSET_BASE}app.html${bridgeQuery("?")}")
            }
        }

        @android.webkit.JavascriptInterface
        fun cancel() {
            handler.post {
                // Stops accepting hits and voids pending callbacks, but the sniffer keeps its
                // loaded page.
                endSniffSession("用户取消了解析：原生嗅探已停止")
                appSniffMode = false; appDoneEmitted = true
            }
        }

        @android.webkit.JavascriptInterface
        fun fullscreen(on: Boolean) { handler.post { applyFullscreen(on) } }

        @android.webkit.JavascriptInterface
        fun clipboard(): String {
            return try {
                val cm = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
                cm?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this@MainActivity)?.toString().orEmpty()
            } catch (_: Exception) { "" }
        }

        @android.webkit.JavascriptInterface
        fun deviceFingerprint(): String = runCatching {
            android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID).orEmpty()
        }.getOrDefault("")

        @android.webkit.JavascriptInterface
        fun copy(text: String) {
            runOnUiThread {
                try {
                    val cm = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return@runOnUiThread
                    cm.setPrimaryClip(ClipData.newPlainText("", text))
                } catch (e: Exception) { log("✗ 复制失败：${e.message}") }
            }
        }

        @android.webkit.JavascriptInterface
        fun open(url: String) {
            // The page-supplied URL is checked with validHttpUrl first, so only http(s) links with
            // a host reach ACTION_VIEW.
            val safe = validHttpUrl(url)
            if (safe.isEmpty()) { log("⛔ open 拒绝非法地址: ${url.take(80)}"); return }
            runOnUiThread {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(safe)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                catch (e: Exception) { log("打开链接失败: ${e.message}") }
            }
        }

        @android.webkit.JavascriptInterface
        fun report(json: String) {
            log("")
            try {
                val o = org.json.JSONObject(json)
                for (k in o.keys()) log("  $k = ${o.opt(k)}")
                val rms = o.optDouble("rms", 0.0)
                if (rms > 0.001) log("$rms → 第二跳成立（抓到的是有声音频）")
                else log("$rms → 无声：可能是 CORS/签名/autoplay 问题")
            } catch (_: Exception) { log("  raw=$json") }
        }
    }

    /**
     * Used only by playerWeb. It serves assets and the proxy endpoint and keeps navigation on the
     * asset host.
     */
    private inner class PlayerClient : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val u = request.url
            // /__proxy：player 的媒体请求经此由原生代理取回
            if (u.host == ASSET_HOST && u.path == "/__proxy") return serveProxy(request)
            if (u.host == ASSET_HOST) return assetLoader.shouldInterceptRequest(u)
            // null lets WebView load every other request normally.
            return null
        }
        override fun onPageFinished(view: WebView, url: String?) { log("player onPageFinished: ${url?.take(80)}") }
        /**
         * Any navigation away from the asset host is blocked and only logged.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val u = request.url
            if (u.host == ASSET_HOST) return false
            log("${u.scheme ?: "?"}: ${u.toString().take(80)}")
            return true
        }
        override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
            log("! player ${err.errorCode} ${err.description} ${req.url.toString().take(70)}")
        }
    }

    /**
     * Used only by the sniffer view. It watches requests passively and records media URLs while
     * every request still loads normally.
     */
    private inner class SniffClient : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            if (request.url.host == ASSET_HOST) return assetLoader.shouldInterceptRequest(request.url)
            // This callback runs on a WebView background thread, so the hit is posted to the main
            // thread and the request is not blocked or changed.
            val kind = classify(request.url.toString()) ?: return null
            val hdrs = request.requestHeaders ?: emptyMap()
            val u = request.url.toString()
            val mf = request.isForMainFrame
            handler.post { onHit(u, kind, hdrs, mf) }
            // null means the page still receives the real response; sniffing never alters traffic.
            return null
        }

        /**
         * Each page finish, including later navigations in the same run, schedules a harvest with
         * the token current at that moment.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            log("onPageFinished: ${url?.take(90)}")
            if (appSniffMode) emitApp("""{"phase":"open"}""")
            capturePageTitle(view)
            // Some pages set their title late, so a second attempt runs after 1.2 s if none was
            // captured.
            handler.postDelayed({ if (sniffActive && sniffPageTitle.isBlank()) capturePageTitle(view) }, 1200)
            // 页面加载完后延迟采集页面变量里的地址
            val token = sniffToken
            handler.postDelayed({ harvestPageUrls(token) }, 800)
        }

        private fun capturePageTitle(view: WebView?) {
            val t = view?.title.orEmpty().trim()
            // Blank titles, about:blank and titles that are just a URL are ignored, and the title
            // is cut to 120 characters.
            if (t.isNotEmpty() && t != "about:blank" && !t.startsWith("http://") && !t.startsWith("https://")) {
                sniffPageTitle = t.take(120)
                log("page title: ${sniffPageTitle.take(80)}")
            }
        }

        /**
         * http(s) and asset navigations stay in the view; other schemes, such as intent or app
         * links, are logged and blocked.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val u = request.url
            if (u.host == ASSET_HOST) return false
            val scheme = u.scheme?.lowercase() ?: ""
            if (scheme == "http" || scheme == "https") return false
            log("$scheme: ${u.toString().take(80)}")
            return true
        }

        /**
         * Only responses of 400 and above are logged.
         */
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            val code = errorResponse.statusCode
            if (code >= 400) log("! HTTP $code ${request.url.toString().take(80)}")
        }

    }
}
