package com.belnofen.browser

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (see README): MainActivity under Robolectric, with this class playing the web page's part.
 * Takes -Durls, -Dblocked and -Dallowed (comma-separated) and -Dlevel, and prints what the page gets back.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private fun list(name: String) = System.getProperty(name, "").split(",").filter { it.isNotBlank() }

    @Test
    fun start() {
        val page = Page()
        var shown = 0
        fun step(action: () -> Unit) {
            val loaded = page.loadedUrl
            action()
            for (message in page.received.drop(shown)) {
                val event = page.listeners[message.getString("callbackId")]
                println(if (event == null) "reply: $message" else "event $event: ${message.getJSONObject("data")}")
            }
            shown = page.received.size
            if (page.loadedUrl != loaded) println("overlay loaded: ${page.loadedUrl}")
        }
        step { page.listen("navigationBlocked", "navigationStateChange", "loadProgress") }
        step {
            page.call("updateBlocklist", JSONObject().put("level", System.getProperty("level", "standard"))
                .put("blockedDomains", JSONArray(list("blocked"))).put("allowedDomains", JSONArray(list("allowed"))).toString())
        }
        step { page.call("show") }
        for (url in list("urls")) step { page.navigate(url) }
        step { page.call("getState") }
    }
}
