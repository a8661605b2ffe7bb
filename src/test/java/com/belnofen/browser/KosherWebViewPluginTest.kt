/*
 * Drives the KosherWebView plugin end to end through Page, which posts calls the way the web
 * script would and collects the replies and events the bridge sends back. Each test starts a fresh
 * activity and listens for the three plugin events. It then checks the overlay WebView through
 * Robolectric shadows: the URL it was told to load, its visibility and layout, its history calls,
 * and what its WebViewClient and WebChromeClient callbacks report. A block is read from the
 * category of a navigationBlocked event, and a load from the shadow's last loaded URL, so a
 * blocked navigation leaves loadedUrl unchanged.
 */
package com.belnofen.browser

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class KosherWebViewPluginTest {
    /**
     * Listeners are registered as the field is built, before each test body runs, so every event
     * from the first call on is matched by its callbackId.
     */
    private val page = Page().apply { listen("navigationBlocked", "navigationStateChange", "loadProgress") }

    /**
     * Categories come out in arrival order, so assertions on this list also check the order of the
     * blocks.
     */
    private fun blocked() = page.events("navigationBlocked").map { it.getString("category") }

    /** The device's part: the overlay's engine records pages it loaded (the shadow's title is the url). */
    private fun visit(overlay: WebView, vararg urls: String) = urls.forEach { shadowOf(overlay).pushEntryToHistory(it) }

    /**
     * A minimal request for calling the overlay's client directly; mainFrame lets a test tell a
     * page load from a subresource such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun navigateLoadsInAHiddenOverlayAndBlocksTheBuiltInList() {
        assertNull(page.overlay)
        // The first navigate creates the overlay and loads into it, and the overlay stays GONE
        // until show is called.
        assertTrue(page.navigate("https://example.org/")!!.getBoolean("success"))
        assertEquals("https://example.org/", page.loadedUrl)
        assertEquals(View.GONE, page.overlay!!.visibility)
        // A navigate without a url gets an error reply instead of a success.
        assertEquals("Invalid URL", page.call("navigate")!!.getJSONObject("error").getString("message"))
        page.navigate("https://www.pornhub.com/")
        page.navigate("https://de.pornhub.com/video")
        // Both the bare host and a subdomain of a built-in listed domain are blocked, and
        // loadedUrl stays on the last allowed page.
        assertEquals(listOf("adult", "adult"), blocked())
        assertEquals("https://example.org/", page.loadedUrl)
    }

    @Test
    fun filterRules() {
        page.call("updateBlocklist", """{"level":"standard","blockedDomains":["bad.example"],"allowedDomains":["example.com","google.co.il"]}""")
        // m.bad.example matches bad.example as a subdomain, but notbad.example does not, so only
        // the first is blocked, with the category server.
        page.navigate("https://m.bad.example/")
        page.navigate("https://notbad.example/")
        assertEquals("https://notbad.example/", page.loadedUrl)
        for (level in listOf("mehadrin", "kids")) {
            // At both these levels only allowed domains and their subdomains load: notexample.com
            // is blocked and m.example.com loads.
            page.call("updateBlocklist", """{"level":"$level"}""")
            page.navigate("https://notexample.com/")
            page.navigate("https://m.example.com/")
            assertEquals("https://m.example.com/", page.loadedUrl)
        }
        // An unrecognised level lets notexample.com through, so the three blocks are one server
        // block and two whitelist blocks.
        page.call("updateBlocklist", """{"level":"other"}""")
        page.navigate("https://notexample.com/")
        assertEquals("https://notexample.com/", page.loadedUrl)
        assertEquals(listOf("server", "whitelist", "whitelist"), blocked())

        // safe=off becomes safe=active and the repeated q is dropped, giving q=a&safe=active; a
        // URL that already has safe=active is kept as is, and the google.co.il search is expected
        // to load unchanged.
        page.navigate("https://www.google.com/search?q=a&safe=off&q=b")
        assertEquals("https://www.google.com/search?q=a&safe=active", page.loadedUrl)
        page.navigate("https://www.google.com/search?safe=active&q=c")
        assertEquals("https://www.google.com/search?safe=active&q=c", page.loadedUrl)
        page.navigate("https://www.google.co.il/search?q=d")
        assertEquals("https://www.google.co.il/search?q=d", page.loadedUrl)
    }

    @Test
    fun updateBlocklistKeepsWhatIsMissingAndEmptiesOnAnEmptyList() {
        page.call("updateBlocklist", """{"level":"kids","blockedDomains":["bad.example"],"allowedDomains":["example.com"]}""")
        // An empty options object keeps level kids and both lists, so other.org is blocked by the
        // whitelist and bad.example by the server list.
        page.call("updateBlocklist")
        page.navigate("https://other.org/")
        page.navigate("https://bad.example/")
        // An empty blockedDomains list clears that list, so bad.example now falls through to the
        // whitelist check while example.com still loads.
        page.call("updateBlocklist", """{"blockedDomains":[]}""")
        page.navigate("https://bad.example/")
        page.navigate("https://example.com/")
        assertEquals(listOf("whitelist", "server", "whitelist"), blocked())
        assertEquals("https://example.com/", page.loadedUrl)

        // A new list arrives on the plugin thread while the overlay checks links on the main thread:
        // no check sees it half filled.
        val client = shadowOf(page.overlay).webViewClient
        // 20000 extra domains with example.com last, so a check that saw the list half built would
        // lack it and block it.
        val allowed = (1..20000).joinToString("") { "\"d$it.example\"," } + "\"example.com\""
        // send does not settle, so the update is still running on the plugin thread while the loop
        // below polls.
        page.send("updateBlocklist", """{"allowedDomains":[$allowed]}""")
        val done = page.pluginThreadDone()
        // Polls the main-thread check until the plugin thread has finished the update; every poll
        // must allow example.com.
        while (done.count > 0) assertFalse(client.shouldOverrideUrlLoading(page.overlay, request("https://example.com/")))
        page.settle()
        // Once the update has settled, a domain from the new list is allowed too.
        assertFalse(client.shouldOverrideUrlLoading(page.overlay, request("https://d7.example/")))
    }

    @Test
    fun historyMethodsActOnTheOverlayAndResolveBeforeIt() {
        val methods = listOf("goBack", "goForward", "reload", "stopLoading")
        // Before any navigate there is no overlay, yet each method still replies with success.
        for (method in methods) assertTrue(page.call(method)!!.getBoolean("success"))
        page.navigate("https://example.org/")
        val overlay = shadowOf(page.overlay)
        visit(page.overlay!!, "https://example.org/", "https://example.org/two")
        for (method in methods) assertTrue(page.call(method)!!.getBoolean("success"))
        // Only goBack, goForward and reload are counted; with two history entries, each of them
        // reaches the overlay once.
        assertEquals(listOf(1, 1, 1), listOf(overlay.goBackInvocations, overlay.goForwardInvocations, overlay.reloadInvocations))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun showAndHidePlaceTheOverlayBetweenTheInsets() {
        // Insets are given in dp: at xhdpi's scale of 2, top 56 becomes a 112 px top margin and
        // bottom 60 takes 120 px off the height.
        page.call("show", """{"top":56,"bottom":60}""")
        val overlay = page.overlay!!
        val rootHeight = (overlay.parent as View).height
        assertEquals(View.VISIBLE, overlay.visibility)
        var params = overlay.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(112, rootHeight - 112 - 120), listOf(params.topMargin, params.height))
        page.call("hide")
        assertEquals(View.GONE, overlay.visibility)
        // A show without insets is expected to reset the top margin to 0 and set the height to the
        // root height minus 224 px.
        page.call("show")
        params = overlay.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(0, rootHeight - 224), listOf(params.topMargin, params.height))
    }

    @Test
    fun getStateReportsTheOverlay() {
        val empty = page.call("getState")!!.getJSONObject("data")
        // The empty state is compared as a whole string, so both key order and values are fixed.
        assertEquals("{\"url\":\"\",\"title\":\"\",\"canGoBack\":false,\"canGoForward\":false,\"isLoading\":false}", empty.toString())
        page.navigate("https://example.org/")
        visit(page.overlay!!, "https://example.org/", "https://example.org/two")
        val state = page.call("getState")!!.getJSONObject("data")
        assertEquals("https://example.org/two", state.getString("url"))
        // The shadow reports the url as the title, so both fields name the last history entry.
        assertEquals("https://example.org/two", state.getString("title"))
        assertEquals(true, state.getBoolean("canGoBack"))
        assertEquals(false, state.getBoolean("canGoForward"))
    }

    @Test
    fun overlayCallbacksReachThePage() {
        page.navigate("https://example.org/")
        val overlay = page.overlay!!
        val client = shadowOf(overlay).webViewClient
        // A listed host in a main-frame request is overridden, which adds one adult event; an
        // unlisted host is let through.
        assertTrue(client.shouldOverrideUrlLoading(overlay, request("https://xnxx.com/", true)))
        assertEquals(false, client.shouldOverrideUrlLoading(overlay, request("https://example.net/", true)))

        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "no host"
        }
        client.onPageStarted(overlay, "https://example.org/", null)
        client.onPageFinished(overlay, "https://example.org/")
        shadowOf(overlay).webChromeClient.onReceivedTitle(overlay, "Example")
        client.onReceivedError(overlay, request("https://example.org/", true), error)
        client.onReceivedError(overlay, request("https://example.org/a.png", false), error)
        shadowOf(overlay).webChromeClient.onProgressChanged(overlay, 45)
        // Events reach received only when settle runs the bridge's scripts, so this must come
        // before the reads below.
        page.settle()
        assertEquals(listOf("adult"), blocked())
        // Five callbacks yield four navigationStateChange events, the first carrying the started
        // URL, and progress 45 arrives as 0.45.
        assertEquals(4, page.events("navigationStateChange").size)
        assertEquals("https://example.org/", page.events("navigationStateChange")[0].getString("url"))
        assertEquals(0.45, page.events("loadProgress").single().getDouble("progress"), 0.001)
        // The overlay must have evaluated a script that contains this fragment.
        assertTrue(shadowOf(overlay).lastEvaluatedJavascript.contains("PREF=f2=8000000"))
    }

    @Test
    fun destroyingTheActivityDestroysTheOverlay() {
        page.navigate("https://example.org/")
        val overlay = page.overlay!!
        // Taking the activity through destroy and idling the main looper must end with destroy
        // called on the overlay.
        page.controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(overlay).wasDestroyCalled())
    }
}
