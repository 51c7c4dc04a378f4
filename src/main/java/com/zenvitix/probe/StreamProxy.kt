/*
 * Proxies media requests to upstream hosts. fetch picks request headers for each host: recorded
 * headers come first, then the page URL, the manual cookie, the WebView cookie store and a
 * fallback UA. It retries upstream 5xx responses and IO errors, then hands back a Result. HLS
 * playlists are read whole and passed through rewriteM3u8, which points every segment, key and
 * variant URI back at PATH with the absolute target Base64-encoded in the u parameter; decode
 * reverses that token. Other bodies stream through a wrapper that disconnects on close, so callers
 * must close Result.body. rememberHeaders and resetStats swap the shared headerJar snapshot, and
 * segCount numbers requests per host for logging.
 */
package com.zenvitix.probe

import android.util.Base64
import android.webkit.CookieManager
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * HLS / 媒体流代理：按上游 host 补齐请求头后抓取目标 URL，
 * m3u8 清单逐行把内部 URI 重写为代理地址，其它内容流式透传。
 */
object StreamProxy {

    /** 代理路径前缀。 */
    const val PATH = "/__proxy"

    /** 当前页面 URL；[fetch] 在按 host 没取到 Referer/Origin 时兜底。 */
    @Volatile var pageUrl: String? = null

    /** 上游抓取时用的 UA；按 host 没记录且未设置时用 Chrome UA 兜底。 */
    @Volatile var userAgent: String? = null

    /** 按 host 记下的上游请求头（Referer/Origin/UA/Cookie 等）。 */
    @Volatile var headerJar: Map<String, Map<String, String>> = emptyMap()
    /** 手动指定的 Cookie，优先于 CookieManager。 */
    @Volatile var cookieOverride: String? = null
    /** 诊断日志回调。 */
    @Volatile var logger: ((String) -> Unit)? = null
    /**
     * Does nothing while logger is null.
     */
    private fun note(s: String) { logger?.invoke(s) }

    @Synchronized
    fun rememberHeaders(url: String, headers: Map<String, String>) {
        if (headers.isEmpty()) return
        val h = hostOf(url)
        // hostOf returns "-" for unparseable URLs, so their headers are never recorded.
        if (h == "-") return
        // Copy-on-write: a fresh map replaces the volatile reference, so readers see one complete
        // snapshot. Writers are serialized so that concurrent records don't overwrite each other.
        val jar = headerJar.toMutableMap()
        // Only the nine listed names are kept, matched case-insensitively. A blank value never
        // overwrites a stored one, so a host's entry accumulates across calls.
        val cur = jar[h].orEmpty().toMutableMap()
        for (k in listOf("Referer", "Origin", "User-Agent", "Accept",
                "Accept-Language", "Sec-Fetch-Dest", "Sec-Fetch-Mode",
                "Sec-Fetch-Site", "Cookie")) {
            val v = headers.entries.firstOrNull { it.key.equals(k, true) }?.value
            if (!v.isNullOrBlank()) cur[k] = v
        }
        // If no listed header had a value and the host had no entry yet, the jar is left
        // untouched.
        if (cur.isEmpty()) return
        jar[h] = cur
        headerJar = jar
    }

    /** 非媒体后缀（图片/字幕/文本等）；清单里不紧跟 #EXTINF 的此类行会被丢弃。 */
    private val NON_MEDIA_EXT = setOf(
        "jpeg", "jpg", "png", "gif", "webp", "bmp",
        "vtt", "ass", "ssa", "srt", "json", "xml", "html", "htm",
        "css", "js", "ico"
    )

    /** HLS 内的 URI=... 属性（EXT-X-KEY 等）。 */
    private val URI_ATTR = Regex("URI=\"([^\"]+)\"")

    /** URL 安全、无填充、无换行的 Base64 编码。 */
    fun encode(target: String): String =
        Base64.encodeToString(
            target.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        )

    /** [encode] 的逆操作；解码失败返回 null。 */
    fun decode(token: String): String? =
        try {
            // The flags must match encode. Standard Base64 containing '+' or '/' fails here and
            // yields null.
            String(Base64.decode(token, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }

    /** 目标 URL → 代理路径。 */
    fun proxyPath(target: String): String =
        "$PATH?u=" + encode(target)

    /** 单次请求的已选请求头等参数，在 fetch() 里一次性决定。 */
    private class Req(
        val target: String, val range: String?, val host: String,
        val jar: Map<String, String>,
        val ua: String, val ref: String?, val org: String?, val ck: String?,
        val seq: Int
    )

    /** 可重试的上游状态码。 */
    private fun retryable(status: Int): Boolean =
        status == 500 || status == 502 || status == 503 || status == 504

    /** 边读取（HLS 清单）边重写，或者流式透传（媒体段）；上游 5xx 或 IO 异常时重试。 */
    fun fetch(target: String, range: String?): Result {
        val host = hostOf(target)
        val jar = headerJar[host].orEmpty()
        val ua = pick(jar, "User-Agent") ?: userAgent ?: FALLBACK_UA
        // The page URL is used only when it starts with "http"; otherwise a fixed root is inferred
        // from the target host, and the result may still be null.
        val ref = pick(jar, "Referer") ?: pageUrl?.takeIf { it.startsWith("http") } ?: inferReferer(target)
        val org = pick(jar, "Origin") ?: originOf(pageUrl)
        // Cookie precedence is recorded value, then non-blank override, then the WebView cookie
        // store; an exception from CookieManager becomes null.
        val ck = pick(jar, "Cookie")
            ?: cookieOverride?.takeIf { it.isNotBlank() }
            ?: runCatching { CookieManager.getInstance().getCookie(target) }.getOrNull()
        // merge stores 1 for a host's first request and adds 1 afterwards, atomically per key, so
        // exactly one request per host sees seq 1 and logs its headers.
        val seq = segCount.merge(host, 1, Int::plus) ?: 1
        // 每个 host 的首次请求记录所选请求头
        if (seq == 1) {
            note("→ $host UA=${ua.substringAfterLast(')').trim().take(46)}")
            note("  ref=${ref ?: "-"} org=${org ?: "-"} ck=${ck?.length ?: 0}B")
        }
        val q = Req(target, range, host, jar, ua, ref, org, ck, seq)
        // 重试：上游 5xx 或 IO 异常时短暂等待后重试同一 URL
        var lastEx: Exception? = null
        var lastResult: Result? = null
        // With three attempts, the waits between them are 200 ms, then 600 ms, and there is no
        // wait after the last try.
        for (attempt in 1..MAX_ATTEMPTS) {
            try {
                val r = fetchAttempt(q)
                if (retryable(r.status)) {
                    lastResult = r
                    if (attempt < MAX_ATTEMPTS) note("⟳ 上游 ${r.status}，重试 $attempt/${MAX_ATTEMPTS - 1} ${target.takeLast(50)}")
                } else {
                    return r
                }
            } catch (e: IOException) {
                lastEx = e
                if (attempt < MAX_ATTEMPTS) note("⟳ ${e.javaClass.simpleName}：${e.message ?: "-"}，重试 $attempt/${MAX_ATTEMPTS - 1} ${target.takeLast(50)}")
            }
            // An interrupt during the wait restores the interrupt flag and ends the loop early,
            // falling through to the result or exception from the last attempt.
            if (attempt < MAX_ATTEMPTS) try { Thread.sleep(RETRY_DELAYS[attempt - 1]) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); break }
        }
        // 重试用尽仍为 5xx：返回最后一次结果（保留状态码）
        if (lastResult != null) return lastResult
        // 多次 IO 异常：把最后一次抛上去
        throw lastEx ?: IOException("upstream failed: $target")
    }

    /** 单次上游请求 + 可能的 m3u8 改写。fetch 的实际 I/O 在这里。 */
    private fun fetchAttempt(q: Req): Result {
        val jar = q.jar
        val target = q.target
        val conn = URL(target).openConnection() as HttpURLConnection
        // The connect and read limits apply per attempt, so a slow upstream can take up to three
        // times these plus the waits.
        conn.connectTimeout = 15000
        conn.readTimeout = 20000
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", q.ua)
        // Accept 优先用该 host 记下的值，否则用最通用值
        conn.setRequestProperty("Accept", pick(jar, "Accept") ?: "*/*")
        pick(jar, "Accept-Language")?.let { conn.setRequestProperty("Accept-Language", it) }
        q.ref?.let { conn.setRequestProperty("Referer", it) }
        q.org?.let { conn.setRequestProperty("Origin", it) }
        // 照搬记录下来的 Sec-Fetch-* 头
        for (k in listOf("Sec-Fetch-Dest", "Sec-Fetch-Mode", "Sec-Fetch-Site")) {
            pick(jar, k)?.let { conn.setRequestProperty(k, it) }
        }
        q.range?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("Range", it) }
        q.ck?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("Cookie", it) }

        val status: Int
        try {
            // Reading responseCode performs the request. The connection is disconnected before
            // rethrowing, so a failed attempt does not hold it while fetch retries.
            status = conn.responseCode
        } catch (ex: Exception) {
            // 连接失败：断开后重抛，由外层重试
            conn.disconnect(); throw ex
        }
        // Parameters are cut off, e.g. "application/vnd.apple.mpegurl; charset=utf-8" becomes
        // "application/vnd.apple.mpegurl".
        val upstreamType = conn.contentType?.substringBefore(';')?.trim().orEmpty()
        val mime = resolveMime(target, upstreamType)

        // 上游非 2xx/3xx：读出错误体原样返回，不当作媒体透传
        if (status !in 200..399) {
            note("! proxy HTTP $status ${hostOf(target)} ${target.takeLast(60)}")
            // A null errorStream yields an empty body. The body is buffered fully so the
            // connection can be closed here.
            val err = conn.errorStream
            val body = ByteArrayInputStream(err?.readBytes() ?: ByteArray(0))
            conn.disconnect()
            return Result(status, mime, emptyMap(), body)
        }

        // 按上游 MIME 或 URL 后缀识别 HLS 清单
        val looksLikeM3u8 =
            mime.contains("mpegurl", ignoreCase = true) ||
            target.substringBefore('?').lowercase(Locale.US).let { it.endsWith(".m3u8") || it.endsWith(".m3u") }

        // 抽样诊断：清单以及每个 host 的前 3 个请求
        if (looksLikeM3u8 || q.seq <= 3) {
            note("proxy $status #${q.seq} ${q.host} ${target.substringAfterLast('/').take(60)}")
        }

        if (looksLikeM3u8) {
            val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            conn.disconnect()
            val rewritten = rewriteM3u8(text, target)
            val n = rewritten.lineSequence().count { it.isNotBlank() }
            note("  m3u8 重写 ${text.length}B → $n 行（内部 URI 全部指向代理）")
            // The rewritten playlist is always reported as 200 with only a Content-Type header,
            // whatever 2xx/3xx status or Range reply upstream gave.
            return Result(
                200, "application/vnd.apple.mpegurl",
                mapOf("Content-Type" to "application/vnd.apple.mpegurl"),
                ByteArrayInputStream(rewritten.toByteArray(Charsets.UTF_8))
            )
        }

        // 流式转发：透传 Range/长度等响应头
        val headers = mutableMapOf<String, String>()
        // Forwarding these lets a player's byte-range seeks see the upstream 206 semantics.
        listOf("Content-Range", "Accept-Ranges", "Content-Length", "ETag", "Last-Modified").forEach { k ->
            conn.getHeaderField(k)?.let { headers[k] = it }
        }
        headers["Content-Type"] = mime
        // The connection stays open until the caller closes the body.
        return Result(status, mime, headers, DisconnectingStream(conn.inputStream, conn))
    }

    /** 上游没给 MIME（或 octet-stream）时按后缀猜。 */
    private fun resolveMime(target: String, upstreamType: String): String {
        // A real upstream type wins; only a blank or octet-stream type falls back to the URL
        // suffix.
        if (upstreamType.isNotBlank() && !upstreamType.startsWith("application/octet-stream")) {
            return upstreamType
        }
        // The query is dropped first, so ".../seg1.ts?token=x" resolves to "video/mp2t".
        // Unrecognised suffixes fall back to video/mp4.
        val ex = target.substringBefore('?').lowercase(Locale.US)
        return when {
            ex.endsWith(".m3u8") || ex.endsWith(".m3u") -> "application/vnd.apple.mpegurl"
            ex.endsWith(".mp4") || ex.endsWith(".m4v") -> "video/mp4"
            ex.endsWith(".m4a") -> "audio/mp4"
            ex.endsWith(".webm") -> "video/webm"
            ex.endsWith(".ts") -> "video/mp2t"
            ex.endsWith(".jpeg") || ex.endsWith(".jpg") -> "video/mp2t"
            else -> "video/mp4"   // 兜底
        }
    }

    /**
     * Also serves as the key for headerJar and segCount.
     */
    private fun hostOf(url: String): String = runCatching { URL(url).host ?: "-" }.getOrDefault("-")
    /**
     * Case-insensitive lookup; a blank stored value counts as absent.
     */
    private fun pick(jar: Map<String, String>, key: String): String? =
        jar.entries.firstOrNull { it.key.equals(key, true) }?.value?.takeIf { it.isNotBlank() }
    private fun originOf(page: String?): String? {
        if (page == null || !page.startsWith("http")) return null
        return runCatching {
            val u = URL(page); val p = if (u.port > 0) ":${u.port}" else ""
            "${u.protocol}://${u.host}$p"
        }.getOrNull()
    }

    /** 没有可用 Referer 时按上游 host 推断站点根地址。 */
    private fun inferReferer(target: String): String? {
        // Matches substrings of the lowercased host against a few CDN name fragments and returns
        // that site's root, or null when none match.
        val h = runCatching { URL(target).host.lowercase(Locale.US) }.getOrNull() ?: return null
        return when {
            h.contains("phncdn") -> "https://www.pornhub.com/"
            h.contains("surrit") -> "https://missav.live/"
            h.contains("bilibili") || h.contains("bilivideo") -> "https://www.bilibili.com/"
            h.contains("youtube") || h.contains("googlevideo") -> "https://www.youtube.com/"
            else -> null
        }
    }

    /** 重写 m3u8：所有相对 / 绝对上游地址重映射到 PATH?u=<base64>。
     *  - 媒体段 URI 行 → 整行重映射
     *  - `URI="..."` 属性（EXT-X-KEY / EXT-X-MAP 等）→ 只重写 URI 属性值
     *  - 其它注释 / 标签行与空行 → 原样保留 */
    fun rewriteM3u8(text: String, baseUrl: String): String {
        // Extra capacity because proxy paths are longer than the URIs they replace.
        val out = StringBuilder(text.length + 256)
        var prevWasExtinf = false   // #EXTINF 后一行必是 URI 行，跳过扩展名过滤
        for (raw in text.lineSequence()) {
            val trim = raw.trim()
            // Blank lines are copied and clear the #EXTINF flag.
            if (trim.isEmpty()) { out.append(raw).append('\n'); prevWasExtinf = false; continue }
            if (trim.startsWith("#")) {
                val isExtinf = trim.startsWith("#EXTINF")
                // 带 URI="..." 属性的标签（EXT-X-KEY/MAP/I-FRAME/SESSION 等）→ 重写属性值
                val hasUriAttr = trim.startsWith("#EXT-X-KEY:") || trim.startsWith("#EXT-X-MAP:") ||
                                 trim.startsWith("#EXT-X-I-FRAME-STREAM-INF:") ||
                                 trim.startsWith("#EXT-X-SESSION-KEY:") ||
                                 trim.startsWith("#EXT-X-MEDIA:")
                val outLine = if (hasUriAttr) {
                    URI_ATTR.replace(raw) { m ->
                        val abs = absUrl(baseUrl, m.groupValues[1])
                            ?: return@replace m.value   // 解析失败原样保留，不丢行
                        "URI=\"${proxyPath(abs)}\""
                    }
                } else raw
                out.append(outLine).append('\n')
                // Any tag other than #EXTINF clears the flag, so a tag placed between #EXTINF and
                // its URI makes that URI subject to the suffix filter.
                prevWasExtinf = isExtinf
                continue
            }
            // URI 行：不紧跟 #EXTINF 的非媒体后缀行丢弃，其余映射到代理
            val abs = absUrl(baseUrl, trim) ?: continue
            val ext = abs.substringBefore('?').substringAfterLast('.', "").lowercase(Locale.US)
            // A ".jpg" segment right after #EXTINF is proxied, but a ".vtt" line after any other
            // tag is removed.
            if (!prevWasExtinf && ext in NON_MEDIA_EXT) { prevWasExtinf = false; continue }
            out.append(proxyPath(abs)).append('\n')
            prevWasExtinf = false
        }
        return out.toString()
    }

    private fun absUrl(base: String, ref: String): String? =
        runCatching { URI(base).resolve(ref).toString() }.getOrNull()

    /** 上游响应：状态码、MIME、需转发的响应头与响应体。 */
    class Result(
        val status: Int, val mime: String,
        val headers: Map<String, String>,
        val body: InputStream
    )

    /** 包装 InputStream，关闭时同时断开上游连接。 */
    private class DisconnectingStream(
        inner: InputStream, private val conn: HttpURLConnection
    ) : FilterInputStream(inner) {
        // Each step swallows its own failure, so the disconnect still runs if closing the stream
        // throws.
        override fun close() {
            runCatching { super.close() }
            runCatching { conn.disconnect() }
        }
    }

    private const val MAX_ATTEMPTS = 3
    /**
     * Indexed by attempt - 1, so it needs MAX_ATTEMPTS - 1 entries.
     */
    private val RETRY_DELAYS = longArrayOf(200, 600)
    /** 兜底 UA（按 host 没记录且未设置 [userAgent] 时用）。 */
    private const val FALLBACK_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/126.0 Safari/537.36"

    /** 每 host 的请求序号（日志用）。 */
    private val segCount = ConcurrentHashMap<String, Int>()

    /** 清空每 host 计数与记录的请求头。 */
    fun resetStats() {
        // Sequence numbers restart, so the next request to each host logs its chosen headers
        // again.
        segCount.clear()
        headerJar = emptyMap()
    }

}
