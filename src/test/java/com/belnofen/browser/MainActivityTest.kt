/*
 * Checks that starting MainActivity registers the KosherWebView plugin and gives the bridge's
 * WebView the androidBridge message handler that Page posts through.
 */
package com.belnofen.browser

import com.getcapacitor.MessageHandler
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheBridgeWithKosherWebView() {
        val bridge = Page().bridge
        assertTrue(bridge.getPlugin("KosherWebView").instance is KosherWebViewPlugin)
        assertTrue(shadowOf(bridge.webView).getJavascriptInterface("androidBridge") is MessageHandler)
    }
}
