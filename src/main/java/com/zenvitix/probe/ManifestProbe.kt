/*
 * Fetches an HLS playlist over HTTP and sums it up as a ProbeInfo: status, CORS header, segment
 * duration, variant and rendition counts, encryption kind and audio tracks. The public fetch calls
 * a private recursive fetch. That fetch reads at most MAX_BYTES and passes the text to parse. For
 * a master playlist without a duration, it follows the first listed URI one level down and merges
 * that result. parse scans the lines once, using attrs for #EXT-X-MEDIA attribute lists and
 * KEY_METHOD for #EXT-X-KEY. Failures come back as a ProbeInfo with status 0 and an error string
 * rather than as an exception.
 */
package com.zenvitix.probe

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

object ManifestProbe {
    private const val MAX_BYTES = 512 * 1024  // 段列表再大也只取头部算时长.
    /**
     * Captures the METHOD value made of letters, digits and hyphens, so METHOD=AES-128 yields
     * AES-128.
     */
    private val KEY_METHOD = Regex("METHOD=([A-Za-z0-9-]+)")

    /** 同步阻塞, 请在 IO 线程调用. headers 中空白的值不发 (避空覆盖). */
    fun fetch(
        urlStr: String,
        headers: Map<String, String> = emptyMap(),
        timeoutMs: Int = 25000,
    ): ProbeInfo = fetch(urlStr, headers, timeoutMs, depth = 1)

    // 主 playlist (variants>0 且 duration<=0) 时跟随第一个 variant 取真实时长/DRM, 只跟一层.
    private fun fetch(
        urlStr: String,
        headers: Map<String, String>,
        timeoutMs: Int,
        depth: Int,
    ): ProbeInfo {
        // Declared outside try so finally can disconnect even when a later step throws.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                requestMethod = "GET"
                setRequestProperty("Accept", "*/*")
                for ((k, v) in headers) if (v.isNotBlank()) setRequestProperty(k, v)
            }
            val code = conn.responseCode
            val acao = conn.getHeaderField("Access-Control-Allow-Origin")
            // Non-2xx responses return before the body is read; durationMs -1 marks the duration
            // as not obtained.
            if (code !in 200..299) return ProbeInfo(code, acao, -1, 0, 0, "", 0)
            val text = readLimited(conn.inputStream, MAX_BYTES)
            val base = parse(code, acao, text)
            // The public entry passes depth 1, so the child call runs with depth 0 and cannot
            // recurse again.
            val child = if (base.variants > 0 && base.durationMs <= 0 && depth > 0) firstUri(text, urlStr) else null
            if (child != null) {
                val sub = fetch(child, headers, timeoutMs, depth - 1)
                // The child's duration always replaces the base's, including -1 if the child
                // failed. The child's drm wins only when it is not "none".
                base.copy(durationMs = sub.durationMs, drm = if (sub.drm != "none") sub.drm else base.drm)
            } else base
        } catch (e: Exception) {
            // Bad URLs, timeouts and I/O errors all land here; the error is the exception's simple
            // class name plus its message, or an empty message when null.
            ProbeInfo(0, null, -1, 0, 0, "", 0, error = "${e.javaClass.simpleName}: ${e.message ?: ""}")
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    private fun readLimited(input: InputStream, limit: Int): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        var n = input.read(buf); var total = 0
        // The loop ends when read returns -1 or 0, or once limit bytes are kept. The last chunk is
        // cut to limit - total, so the output never exceeds limit.
        while (n > 0 && total < limit) {
            val take = minOf(n, limit - total)
            out.write(buf, 0, take); total += take
            n = input.read(buf)
        }
        try { input.close() } catch (_: Exception) {}
        return out.toString("UTF-8")
    }

    private fun parse(code: Int, acao: String?, text: String): ProbeInfo {
        val head = text.trimStart()
        if (!head.startsWith("#EXTM3U"))
            // Text that doesn't start with #EXTM3U after leading whitespace isn't HLS. Markup
            // starting with "<" reports html, anything else non-hls, and bytes holds the character
            // count.
            return ProbeInfo(code, acao, -1, 0, 0, if (head.startsWith("<")) "html" else "non-hls", text.length)

        var durMs = 0L
        var variants = 0
        var renditions = 0
        var drm = "none"
        val audio = ArrayList<AudioRendition>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF:") -> {
                    val secs = line.removePrefix("#EXTINF:").substringBefore(",").trim().toDoubleOrNull()
                    // "#EXTINF:9.009,title" parses 9.009 and adds 9009 ms. Unparsable, zero or
                    // negative values add nothing.
                    if (secs != null && secs > 0) durMs += (secs * 1000).toLong()
                }
                line.startsWith("#EXT-X-STREAM-INF") -> variants++
                line.startsWith("#EXT-X-MEDIA:") -> {
                    // 累计 #EXT-X-MEDIA 总数, 同时把 AUDIO 备用音轨收进候选列表.
                    renditions++
                    val a = attrs(line.removePrefix("#EXT-X-MEDIA:"))
                    // Kotlin's equals on a nullable String is null-safe, so a missing TYPE just
                    // fails the match.
                    if (a["TYPE"].equals("AUDIO", true)) {
                        audio.add(AudioRendition(
                            name = a["NAME"]?.takeIf { it.isNotBlank() } ?: "音轨 ${audio.size + 1}",
                            lang = a["LANGUAGE"].orEmpty(),
                            isDefault = a["DEFAULT"].equals("YES", true)))
                    }
                }
                line.startsWith("#EXT-X-KEY") -> {
                    // 只取 METHOD 属性值: AES-128 记为 aes128, 其余非 NONE 方法记为 strong:METHOD.
                    val m = KEY_METHOD.find(line)?.groupValues?.get(1).orEmpty()
                    if (m.isNotEmpty() && !m.equals("NONE", true)) {
                        // AES-128 is recorded only while drm is still none, so it never replaces a
                        // strong method. A later strong method does overwrite aes128.
                        if (m.equals("AES-128", true)) { if (drm == "none") drm = "aes128" }
                        else drm = "strong:$m"
                    }
                }
            }
        }
        return ProbeInfo(code, acao, durMs, variants, renditions, drm, text.length, audio = audio)
    }

    // 解析 #EXT-X-MEDIA 属性行: KEY="quoted, with comma"|KEY=unquoted. 收集到 Map<大写KEY, 去引号值>.
    // 引号内的值可含逗号, 故不用 split(","), 按引号感知逐字符扫描.
    private fun attrs(s: String): Map<String, String> {
        val out = HashMap<String, String>()
        var i = 0; val n = s.length
        while (i < n) {
            val eq = s.indexOf('=', i)
            if (eq < 0) break
            // Each pass reads up to the next '='. Trimming drops the comma and spaces left after
            // the previous pair.
            val key = s.substring(i, eq).trim().trimStart(',').trim()
            var j = eq + 1
            while (j < n && s[j] == ' ') j++
            val value: String
            if (j < n && s[j] == '"') {
                val end = s.indexOf('"', j + 1)
                // An unclosed quote takes the rest of the string as the value and ends the scan.
                if (end < 0) { value = s.substring(j + 1); i = n } else { value = s.substring(j + 1, end); i = end + 1 }
            } else {
                val end = run { val c = s.indexOf(',', j); if (c < 0) n else c }
                // Unquoted values run to the next comma or to the end, and i moves past that
                // comma.
                value = s.substring(j, end).trim(); i = end + 1
            }
            // Keys are uppercased, so name and NAME collide and a later duplicate overwrites the
            // earlier one.
            if (key.isNotEmpty()) out[key.uppercase()] = value
        }
        return out
    }

    // 主 playlist 的第一个 variant / rendition URI (跳过 # 标签行, 相对路径按 base 解析).
    private fun firstUri(text: String, base: String): String? {
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            // Only the first non-tag line is tried. A relative path like v1/index.m3u8 resolves
            // against the master's directory, and a malformed URI returns null without checking
            // later lines.
            return try { URI(base).resolve(line).toString() } catch (_: Exception) { null }
        }
        return null
    }
}
