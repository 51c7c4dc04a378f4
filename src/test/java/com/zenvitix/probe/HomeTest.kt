/*
 * Checks that a plain launch shows the app home page in the player WebView and keeps the probe
 * screen's inputs, buttons and log out of sight.
 */
package com.zenvitix.probe

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun defaultLaunchShowsHomePageWithProbeChromeHidden() {
        val act = launch()
        val url = act.loaded(R.id.player)!!
        assertTrue(url, url.startsWith("https://appassets.androidplatform.net/assets/app.html?") && "pay=" in url)
        assertEquals(View.VISIBLE, act.web(R.id.player).visibility)
        for (id in listOf(R.id.urlInput, R.id.apiInput, R.id.keyInput, R.id.btnSniff, R.id.btnPlay, R.id.btnShare, R.id.logScroll)) {
            var v: View = act.findViewById(id)
            var shown = v.visibility == View.VISIBLE
            // A view counts as shown only if it and each View ancestor are VISIBLE, so hiding a
            // parent container is enough.
            while (v.parent is View) { v = v.parent as View; shown = shown && v.visibility == View.VISIBLE }
            assertTrue("${act.resources.getResourceEntryName(id)} 应隐藏", !shown)
        }
    }
}
