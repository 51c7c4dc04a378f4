/*
 * Tests StreamProxy's playlist rewriting, upstream retries and outgoing headers against a local
 * TestHttp. StreamProxy keeps static state (stats, pageUrl, cookieOverride), so each test resets
 * it after closing the server to keep the tests independent.
 */
package com.zenvitix.probe

import com.zenvitix.probe.TestHttp.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamProxyTest {
    private val http = TestHttp()
    @After fun stop() { http.close(); StreamProxy.resetStats(); StreamProxy.pageUrl = null; StreamProxy.cookieOverride = null }

    @Test
    fun rewriteMapsSegmentsAndUriAttributesAndDropsStrayNonMedia() {
        val base = "https://cdn.example/v/index.m3u8"
        // Relative key and map URIs are expected to resolve against the playlist URL, with
        // /init.mp4 taken from the host root. seg2.jpg follows an EXTINF and stays a segment,
        // while cover.jpg has no EXTINF before it and is expected to be dropped.
        val out = StreamProxy.rewriteM3u8("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x1\n" +
            "#EXT-X-MAP:URI=\"/init.mp4\"\n#EXTINF:4,\nseg1.ts\ncover.jpg\n#EXTINF:4,\nseg2.jpg\nhttps://other.example/s3.ts\n", base)
        val p = { u: String -> StreamProxy.proxyPath(u) }
        assertTrue(out.contains("#EXT-X-KEY:METHOD=AES-128,URI=\"${p("https://cdn.example/v/key.bin")}\",IV=0x1"))
        assertTrue(out.contains("#EXT-X-MAP:URI=\"${p("https://cdn.example/init.mp4")}\""))
        assertTrue(out.contains("#EXTINF:4,\n${p("https://cdn.example/v/seg1.ts")}\n#EXTINF:4,\n${p("https://cdn.example/v/seg2.jpg")}\n"))
        assertTrue(out.contains(p("https://other.example/s3.ts")))
        assertFalse(out.contains(p("https://cdn.example/v/cover.jpg")))
        // encode and decode must round-trip: the u= value of a proxy path decodes back to the
        // segment URL.
        assertEquals("https://cdn.example/v/seg1.ts", StreamProxy.decode(p("https://cdn.example/v/seg1.ts").substringAfter("u=")))
    }

    @Test
    fun upstream5xxIsRetriedThenServedOrReturned() {
        // Two 5xx replies then a 200: fetch is expected to retry and return the third reply. A
        // lasting 500 is returned after 3 requests in all.
        val flaky = http.route("/f.ts", Reply(503, "busy"), Reply(502, "busy"), Reply(200, "DATA", "video/mp2t"))
        val r = StreamProxy.fetch(flaky, null)
        assertEquals(200, r.status)
        assertEquals("DATA", r.body.reader().readText())
        val dead = http.route("/d.ts", Reply(500, "down"))
        assertEquals(500, StreamProxy.fetch(dead, null).status)
        assertEquals(3, http.requests.count { it.first == "/d.ts" })
    }

    @Test
    fun recordedHeadersWinOverPageAndOverrides() {
        val seg = http.route("/h.ts", Reply(200, "x", "video/mp2t"))
        StreamProxy.pageUrl = "https://page.example:8443/watch"
        StreamProxy.cookieOverride = "b=2"
        // Headers recorded for this URL, including a lower-case referer key, are expected to win
        // over pageUrl and cookieOverride, and the Range argument is sent as well.
        StreamProxy.rememberHeaders(seg, mapOf("referer" to "https://rec.example/", "Cookie" to "a=1", "Origin" to ""))
        StreamProxy.fetch(seg, "bytes=0-").body.close()
        // resetStats is expected to clear the recorded headers too, so the second request falls
        // back to pageUrl as Referer and cookieOverride as Cookie.
        StreamProxy.resetStats()
        StreamProxy.fetch(seg, null).body.close()
        val (first, second) = http.requests.map { it.second }
        assertEquals("https://rec.example/", first.getFirst("Referer"))
        assertEquals("a=1", first.getFirst("Cookie"))
        assertEquals("bytes=0-", first.getFirst("Range"))
        assertEquals("https://page.example:8443/watch", second.getFirst("Referer"))
        assertEquals("b=2", second.getFirst("Cookie"))
    }
}
