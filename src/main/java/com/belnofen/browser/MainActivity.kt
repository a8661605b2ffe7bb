/*
 * Registers the overlay plugin with the Capacitor bridge activity so the web layer can call
 * KosherWebView methods.
 */
package com.belnofen.browser

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // רישום הפלאגין לפני Bridge initialization
        registerPlugin(KosherWebViewPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
