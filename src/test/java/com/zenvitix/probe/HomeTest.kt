package com.zenvitix.probe

import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun defaultLaunchShowsHomePageWithProbeChromeHidden() {
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup().get()
        val player = act.findViewById<WebView>(R.id.player)
        val url = shadowOf(player).lastLoadedUrl
        assertTrue(url, url.startsWith("https://appassets.androidplatform.net/assets/app.html?") && "pay=" in url)
        assertEquals(View.VISIBLE, player.visibility)
        for (id in listOf(R.id.urlInput, R.id.apiInput, R.id.keyInput, R.id.btnSniff, R.id.btnPlay, R.id.btnShare, R.id.logScroll)) {
            var v: View = act.findViewById(id)
            var shown = v.visibility == View.VISIBLE
            while (v.parent is View) { v = v.parent as View; shown = shown && v.visibility == View.VISIBLE }
            assertTrue("${act.resources.getResourceEntryName(id)} 应隐藏", !shown)
        }
    }
}
