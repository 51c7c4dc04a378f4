/*
 * Tests ManifestProbe.fetch against playlists served by a local TestHttp. It covers duration sums,
 * key-method reporting, following a master playlist and reading its audio renditions, and the
 * results for non-playlists, HTTP errors and unreachable hosts.
 */
package com.zenvitix.probe

import com.zenvitix.probe.TestHttp.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ManifestProbeTest {
    private val http = TestHttp()
    @After fun stop() = http.close()
    private fun probe(body: String, status: Int = 200) = ManifestProbe.fetch(http.route("/m.m3u8", Reply(status, body)))

    @Test
    fun mediaPlaylistDurationAndKeyMethods() {
        val p = probe("#EXTM3U\n#EXTINF:9.009,\na.ts\n#EXTINF:4.5,\nb.ts\n#EXT-X-ENDLIST\n")
        // 9.009 s + 4.5 s = 13.509 s, expected as 13509 ms.
        assertEquals(13509L, p.durationMs)
        assertEquals("none", p.drm)
        assertEquals("aes128", probe("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:2,\na.ts\n").drm)
        // AES-128 不会把更早的强加密降级
        assertEquals("strong:SAMPLE-AES", probe("#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"k\"\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n").drm)
    }

    @Test
    fun masterIsFollowedToFirstVariantAndAudioRenditionsParsed() {
        http.route("/v/lo.m3u8", Reply(200, "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:30,\na.ts\n"))
        http.route("/v/hi.m3u8", Reply(500, "x"))
        val p = ManifestProbe.fetch(http.route("/v/master.m3u8", Reply(200, "#EXTM3U\n" +
            "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"日本語, 主音轨\",LANGUAGE=\"ja\",DEFAULT=YES\n" +
            "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=en\n" +
            "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"sub\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=1,AUDIO=\"a\"\nlo.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2\nhi.m3u8\n")))
        // The duration and aes128 come from lo.m3u8, the first variant. hi.m3u8 answers 500 but is
        // still one of the 2 variants counted, and renditions counts all three EXT-X-MEDIA lines,
        // the subtitle one included.
        assertEquals(30_000L, p.durationMs)
        assertEquals("aes128", p.drm)
        assertEquals(2, p.variants)
        assertEquals(3, p.renditions)
        // The rendition without NAME is expected to get a positional name, and the comma inside
        // the quoted name must not split the attributes.
        assertEquals(listOf(AudioRendition("日本語, 主音轨", "ja", true), AudioRendition("音轨 2", "en", false)), p.audio)
    }

    @Test
    fun nonPlaylistsErrorsAndNetworkFailures() {
        assertEquals("html", probe("  <!doctype html><html>").drm)
        assertEquals("non-hls", probe("{\"a\":1}").drm)
        val denied = probe("nope", 403)
        // An HTTP error keeps its status, with -1 as the unknown duration.
        assertEquals(403, denied.status); assertEquals(-1L, denied.durationMs)
        // A refused connection on loopback port 1 is expected to give status 0 and an error text
        // starting with the exception's simple name.
        val down = ManifestProbe.fetch("http://127.0.0.1:1/x.m3u8", timeoutMs = 2000)
        assertEquals(0, down.status)
        assertTrue(down.error!!.startsWith("ConnectException"))
    }
}
