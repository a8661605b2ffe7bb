/*
 * Lays a second WebView over the Capacitor app's content view and lets the web layer control it
 * through plugin methods for navigation, showing, hiding, state queries and filter lists. Each
 * method posts its work to the main thread. There, ensureWebView creates the overlay on first use
 * and updateWebViewFrame sizes it from dp insets. Every URL the overlay is asked to open, whether
 * from navigate or from a link in the page, goes through interceptNavigation. That method checks
 * the built-in and app-sent domain sets and rewrites Google searches. Page events go back to the
 * web side as navigationStateChange, loadProgress and navigationBlocked listener events.
 */
package com.belnofen.browser

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Capacitor Plugin — ניהול שכבת הדפדפן המקורי (Native WebView Overlay).
 *
 * אסטרטגיה: HTTP URL interception בתוך shouldOverrideUrlLoading()
 *
 * הWebView מוצב כ-overlay מעל האפליקציה.
 */
@CapacitorPlugin(name = "KosherWebView")
class KosherWebViewPlugin : Plugin() {

    /**
     * Null until the first navigate or show call builds it, and null again after handleOnDestroy;
     * it is only read and written inside posted main-thread blocks.
     */
    private var browsingWebView: WebView? = null
    /**
     * Plugin methods post their work here, so the WebView and the domain state are touched only on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // Set when the overlay starts loading a page and cleared when it finishes.
    private var isLoading = false

    // כתובת ה-top/bottom של ה-overlay (מתאם לגובה ה-header של האפליקציה)
    private var topInset = 0
    // ברירת מחדל: 112dp
    private var bottomInset = 112

    // ===================== Blocklist State =====================
    private val blockedDomains = mutableSetOf<String>()
    /**
     * In whitelist mode this is the only permitted set; otherwise a match here only skips the
     * Google SafeSearch rewrite.
     */
    private val allowedDomains = mutableSetOf<String>()
    private var kosherLevel = "standard"
    /**
     * True only for the levels "mehadrin" and "kids"; any other level string sent later turns it
     * off.
     */
    private var isWhitelistMode = false

    // רשימה מובנית של דומיינים שתמיד חסומים
    private val alwaysBlockedDomains = setOf(
        "pornhub.com", "xvideos.com", "xnxx.com", "xhamster.com", "redtube.com",
        "youporn.com", "tube8.com", "spankwire.com", "beeg.com",
        "brazzers.com", "onlyfans.com", "fansly.com",
        "manyvids.com", "chaturbate.com", "cam4.com", "bongacams.com",
        "livejasmin.com", "stripchat.com", "myfreecams.com",
        "literotica.com", "imagefap.com",
        "rule34.xxx", "nhentai.net", "e621.net",
        "bet365.com", "pokerstars.com", "888.com",
        "williamhill.com", "betfair.com", "unibet.com",
        "draftkings.com", "fanduel.com", "betway.com", "bwin.com",
        "winner.co.il", "toto.co.il",
        "tinder.com", "bumble.com", "okcupid.com", "match.com",
        "hinge.co", "badoo.com", "grindr.com",
        "jdate.com", "jswipe.com", "eharmony.com",
        "atraf.co.il"
    )

    /**
     * Checked before every block list, so a host matching here is never blocked or rewritten.
     */
    private val alwaysAllowedDomains = setOf(
        "trusted-portal.example"
    )

    // ===================== Plugin Methods =====================

    @PluginMethod
    fun navigate(call: PluginCall) {
        // A missing url rejects the call at once without creating or touching the WebView.
        val url = call.getString("url") ?: run {
            call.reject("Invalid URL")
            return
        }

        mainHandler.post {
            ensureWebView()
            val wv = browsingWebView
            // loadUrl does not pass through shouldOverrideUrlLoading, so navigate runs the same
            // filter itself; a blocked URL still resolves the call, and the block is reported as
            // an event.
            if (!interceptNavigation(wv, Uri.parse(url))) {
                // wv stays null if ensureWebView found no activity, and then nothing loads.
                wv?.loadUrl(url)
            }
            call.resolve()
        }
    }

    /**
     * Like goForward, reload and stopLoading, this resolves even when the overlay was never
     * created, because the null-checked call then does nothing.
     */
    @PluginMethod
    fun goBack(call: PluginCall) {
        mainHandler.post {
            browsingWebView?.goBack()
            call.resolve()
        }
    }

    @PluginMethod
    fun goForward(call: PluginCall) {
        mainHandler.post {
            browsingWebView?.goForward()
            call.resolve()
        }
    }

    @PluginMethod
    fun reload(call: PluginCall) {
        mainHandler.post {
            browsingWebView?.reload()
            call.resolve()
        }
    }

    @PluginMethod
    fun stopLoading(call: PluginCall) {
        mainHandler.post {
            browsingWebView?.stopLoading()
            call.resolve()
        }
    }

    @PluginMethod
    fun show(call: PluginCall) {
        // Insets arrive as dp floats and are truncated, e.g. top 56.7 becomes 56; the defaults
        // match the field defaults.
        topInset = (call.getFloat("top", 0f) ?: 0f).toInt()
        bottomInset = (call.getFloat("bottom", 112f) ?: 112f).toInt()
        mainHandler.post {
            // show creates the overlay if needed, so it can be shown before any navigate call.
            ensureWebView()
            browsingWebView?.visibility = View.VISIBLE
            updateWebViewFrame()
            call.resolve()
        }
    }

    @PluginMethod
    fun hide(call: PluginCall) {
        mainHandler.post {
            // GONE keeps the WebView, its page and its history alive; only handleOnDestroy
            // releases it.
            browsingWebView?.visibility = View.GONE
            call.resolve()
        }
    }

    /** מחזיר את מצב הנוכחי של ה-WebView לאפליקציה */
    @PluginMethod
    fun getState(call: PluginCall) {
        // Before the overlay exists, the same keys come back with empty or false values, so the
        // web side always gets one shape.
        mainHandler.post {
            val wv = browsingWebView
            val result = JSObject()
            if (wv == null) {
                result.put("url", "")
                result.put("title", "")
                result.put("canGoBack", false)
                result.put("canGoForward", false)
                result.put("isLoading", false)
            } else {
                result.put("url", wv.url ?: "")
                result.put("title", wv.title ?: "")
                result.put("canGoBack", wv.canGoBack())
                result.put("canGoForward", wv.canGoForward())
                result.put("isLoading", isLoading)
            }
            call.resolve(result)
        }
    }

    /**
     * מקבל רשימות חסימה ורמת כשרות מצד ה-web.
     */
    @PluginMethod
    fun updateBlocklist(call: PluginCall) {
        // The URL checks read the lists and the level on the main thread, so they are changed there
        // too, and no check sees them half filled.
        mainHandler.post {
            // A missing level keeps the current mode, and a missing list keeps that list, while an
            // empty array clears it.
            val level = call.getString("level")
            if (level != null) {
                kosherLevel = level
                isWhitelistMode = level == "mehadrin" || level == "kids"
            }

            // Each list is replaced whole, not merged, so domains the app drops stop matching.
            val blocked = call.getArray("blockedDomains")
            if (blocked != null) {
                blockedDomains.clear()
                for (i in 0 until blocked.length()) {
                    blockedDomains.add(blocked.getString(i))
                }
            }

            val allowed = call.getArray("allowedDomains")
            if (allowed != null) {
                allowedDomains.clear()
                for (i in 0 until allowed.length()) {
                    allowedDomains.add(allowed.getString(i))
                }
            }

            call.resolve()
        }
    }

    // ===================== WebView Setup =====================

    private fun ensureWebView() {
        // Returns early after the first build, so there is one overlay per plugin instance until
        // destroy clears the field.
        if (browsingWebView != null) return
        // Without an activity there is nowhere to attach the view, so callers find browsingWebView
        // still null.
        val activity = activity ?: return

        val wv = WebView(activity).apply {
            setBackgroundColor(android.graphics.Color.WHITE)

            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.setSupportMultipleWindows(false)
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.mediaPlaybackRequiresUserGesture = true
            // HTTPS pages cannot load HTTP subresources.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.cacheMode = WebSettings.LOAD_DEFAULT

            // User Agent — מוסיף מזהה KosherBrowser
            settings.userAgentString =
                settings.userAgentString + " KosherBrowser/1.0"

            // This setter exists only from API 26, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.safeBrowsingEnabled = true
            }

            webViewClient = object : WebViewClient() {

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Returning true cancels the load; a request with no URL is left to the
                    // WebView.
                    val url = request?.url ?: return false
                    return interceptNavigation(view, url)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // The flag is set before emitting so the event carries the new value;
                    // onPageFinished does the same in reverse.
                    isLoading = true
                    emitStateChange(view)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    isLoading = false
                    emitStateChange(view)

                    // הפעלת YouTube Restricted Mode דרך cookie
                    view?.evaluateJavascript("""
                        (function() {
                            if (window.location.hostname.includes('youtube.com')) {
                                document.cookie = 'PREF=f2=8000000; domain=.youtube.com; path=/';
                            }
                        })();
                    """.trimIndent(), null)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // Only main-frame failures emit, so a failed image or script request sends no
                    // state event.
                    if (request?.isForMainFrame == true) {
                        emitStateChange(view)
                    }
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    val result = JSObject()
                    // Progress goes out as a fraction, e.g. 45 becomes 0.45.
                    result.put("progress", newProgress / 100.0f)
                    this@KosherWebViewPlugin.notifyListeners("loadProgress", result)
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    emitStateChange(view)
                }

                // חסימת חלונות חדשים (target="_blank", window.open) בדפדפן הגלישה.
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    val transport = resultMsg?.obj
                    if (transport is WebView.WebViewTransport) {
                        transport.webView = view
                    }
                    resultMsg?.sendToTarget()
                    return false
                }
            }

            // Starts hidden, so a navigate call without show loads the page off screen.
            visibility = View.GONE
        }

        // The overlay is added last to the content FrameLayout, so it is drawn above the Capacitor
        // WebView.
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
        rootView.addView(wv, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        browsingWebView = wv

        // Applies any insets an earlier show call stored.
        updateWebViewFrame()
    }

    /**
     * עדכון המיקום והגודל של ה-WebView לפי heights שהתקבלו מה-UI.
     */
    private fun updateWebViewFrame() {
        val wv = browsingWebView ?: return
        val activity = activity ?: return

        val density = activity.resources.displayMetrics.density
        // Insets are in dp; e.g. 112 dp at density 2.625 gives 294 px.
        val topPx = (topInset * density).toInt()
        val bottomPx = (bottomInset * density).toInt()

        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        val screenHeight = root.height
        val screenWidth = root.width

        // Before the root is laid out its size is 0, so the method retries every 100 ms until it
        // has a size.
        if (screenHeight == 0 || screenWidth == 0) {
            // layout not ready — retry shortly
            mainHandler.postDelayed({ updateWebViewFrame() }, 100)
            return
        }

        // Only the FrameLayout params set in ensureWebView are adjusted; any other params type
        // leaves the frame as it is.
        val params = wv.layoutParams as? FrameLayout.LayoutParams ?: return
        params.topMargin = topPx
        // The height is what remains between the insets, e.g. a 2400 px root with 0 top and 294
        // bottom gives 2106 px.
        params.height = screenHeight - topPx - bottomPx
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        wv.layoutParams = params
    }

    // ===================== Helpers =====================

    private fun interceptNavigation(view: WebView?, url: Uri): Boolean {
        val host = url.host?.lowercase()?.removePrefix("www.") ?: return false

        // 1. בדיקה ב-allowlist מקומי (תמיד מאופשר)
        if (matchesDomain(host, alwaysAllowedDomains)) return false

        // 2. בדיקה ב-blocklist מקומי
        if (matchesDomain(host, alwaysBlockedDomains)) {
            emitBlocked(url.toString(), "תוכן חסום", "adult")
            return true
        }

        // 3. בדיקה ב-blocklist שנשלח מהאפליקציה
        if (matchesDomain(host, blockedDomains)) {
            emitBlocked(url.toString(), "אתר חסום", "server")
            return true
        }

        // 4. ב-whitelist mode — רק allowedDomains מותרים
        if (isWhitelistMode && !matchesDomain(host, allowedDomains)) {
            emitBlocked(url.toString(), "לא ברשימה המאושרת", "whitelist")
            return true
        }

        // Outside whitelist mode, an allowed domain only skips the SafeSearch rewrite; the block
        // lists above still win.
        if (matchesDomain(host, allowedDomains)) return false

        // 5. Google SafeSearch enforcement
        if (host.contains("google") && url.toString().contains("/search")) {
            // Any value other than "active", including a missing one, triggers the rewrite. The
            // host test matches any host containing "google", such as google.co.il.
            val safeParam = url.getQueryParameter("safe")
            if (safeParam != "active") {
                val safeUri = rebuildWithSafeSearch(url)
                if (safeUri != null) {
                    // The original load is cancelled by returning true. The rewritten URL comes
                    // back through this filter with safe=active, so it loads instead of looping.
                    view?.loadUrl(safeUri.toString())
                    return true
                }
            }
        }

        return false
    }

    /**
     * A null view sends empty strings and false, the same shape getState returns.
     */
    private fun emitStateChange(wv: WebView?) {
        val result = JSObject()
        result.put("url", wv?.url ?: "")
        result.put("title", wv?.title ?: "")
        result.put("canGoBack", wv?.canGoBack() ?: false)
        result.put("canGoForward", wv?.canGoForward() ?: false)
        result.put("isLoading", isLoading)
        notifyListeners("navigationStateChange", result)
    }

    private fun emitBlocked(url: String, reason: String, category: String) {
        val result = JSObject()
        result.put("url", url)
        result.put("reason", reason)
        result.put("category", category)
        notifyListeners("navigationBlocked", result)
    }

    /**
     * בדיקה אם domain התאמה לסט — כולל subdomains.
     * לדוגמה: "www.pornhub.com" מתאים ל-"pornhub.com".
     */
    private fun matchesDomain(domain: String, set: Set<String>): Boolean {
        // The suffix must include the dot, so m.bet365.com matches bet365.com but xbet365.com does
        // not.
        return set.any { entry ->
            domain == entry || domain.endsWith(".$entry")
        }
    }

    // בונה מחדש את ה-URI עם safe=active במקום כל ערך safe קיים
    private fun rebuildWithSafeSearch(uri: Uri): Uri? {
        return try {
            // The query is cleared and rebuilt, so q=cats&safe=off becomes q=cats&safe=active; a
            // key repeated in the query keeps only its first value, since getQueryParameter
            // returns one.
            val builder = uri.buildUpon().clearQuery()
            uri.queryParameterNames.forEach { key ->
                if (key != "safe") builder.appendQueryParameter(key, uri.getQueryParameter(key))
            }
            builder.appendQueryParameter("safe", "active")
            builder.build()
        } catch (e: Exception) {
            // On failure interceptNavigation gets null and lets the unmodified search load.
            null
        }
    }

    override fun handleOnDestroy() {
        // Destruction is posted so it runs on the main thread like every other WebView call;
        // clearing the field lets a later ensureWebView build a new overlay.
        mainHandler.post {
            browsingWebView?.destroy()
            browsingWebView = null
        }
        super.handleOnDestroy()
    }
}
