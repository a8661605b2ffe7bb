package com.belnofen.browser

import android.content.pm.PackageInfo
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CountDownLatch

/**
 * Plays the web page's part: starts MainActivity, posts to the bridge's `androidBridge` as the page's
 * script does, and reads what the page gets back through `window.Capacitor.fromNative(...)`.
 */
class Page {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val bridge = run {
        // The device's part: Capacitor checks the installed WebView.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.230"
        })
        controller.setup().get().bridge
    }
    /** Every message the page got, in order, as the objects passed to fromNative. */
    val received = mutableListOf<JSONObject>()
    /** The event name that each addListener call, by callbackId, listens for. */
    val listeners = mutableMapOf<String, String>()
    private var lastId = 0
    private var lastScript: String? = null

    /** The overlay WebView the plugin laid over the app, if it made one. */
    val overlay: WebView?
        get() = controller.get().findViewById<ViewGroup>(android.R.id.content).let { root ->
            (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<WebView>().firstOrNull()
        }

    /** Calls a KosherWebView method with the options' JSON and gives back its reply. */
    fun call(method: String, options: String = "{}"): JSONObject? {
        val id = post(method, options)
        return received.lastOrNull { it.getString("callbackId") == id }
    }

    fun navigate(url: String) = call("navigate", "{\"url\":\"$url\"}")

    /** The URL that the overlay was last told to load. */
    val loadedUrl get() = overlay?.let { shadowOf(it).lastLoadedUrl }

    fun listen(vararg events: String) = events.forEach { listeners[post("addListener", "{\"eventName\":\"$it\"}")] = it }

    /** The data of each event of that name that the page got. */
    fun events(name: String) =
        received.filter { listeners[it.getString("callbackId")] == name }.map { it.getJSONObject("data") }

    private fun post(method: String, options: String) = send(method, options).also { settle() }

    /** Posts a call as the page's script does and leaves it to run on the plugin thread. */
    fun send(method: String, options: String): String {
        val id = (++lastId).toString()
        val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage("""{"type":"message","callbackId":"$id","pluginId":"KosherWebView","methodName":"$method","options":$options}""")
        return id
    }

    /** Counts down once the plugin thread has run every call posted so far. */
    fun pluginThreadDone() = CountDownLatch(1).also { done -> bridge.execute { done.countDown() } }

    /** Waits for the plugin thread, then runs the main looper's due tasks, reading each script the bridge runs. */
    fun settle() {
        pluginThreadDone().await()
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            val script = shadowOf(bridge.webView).lastEvaluatedJavascript
            if (script !== lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                received += JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
            }
            lastScript = script
        }
    }
}
