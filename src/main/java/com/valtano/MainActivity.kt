/*
 * Hosts the game in a WebView. On create it wires a CachedWebViewClient backed by the
 * PatchUpdateManager singleton, exposes CommonGameJsApi to page script under "gameApi", and loads
 * the URL stored under the patch config key "gameUrl". The page's script then calls back through
 * IWebViewWrapper to reveal the view and to switch whether the back key may close the screen.
 */
package com.valtano

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.valtano.patch.PatchUpdateManager
import com.valtano.webview.CachedWebViewClient
import com.valtano.webview.CommonGameJsApi
import com.valtano.webview.IWebViewWrapper

class MainActivity : AppCompatActivity(), IWebViewWrapper {
    private lateinit var webView: WebView

    /**
     * Volatile because the page's JavaScript bridge can set this off the main thread, while
     * onBackPressed reads it on the main thread.
     */
    @Volatile
    private var canBack = true

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val patchManager = PatchUpdateManager.instance
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = CachedWebViewClient(this, patchManager)
        webView.addJavascriptInterface(CommonGameJsApi(this, this), JS_API_NAME)
        // Loads an empty URL when the config has no gameUrl entry.
        webView.loadUrl(patchManager.getConfig(GAME_URL_KEY, ""))
    }

    // The game WebView stays hidden until the page says it shows.
    override fun onGamePageShow() {
        // Posted to the UI thread because the call can come from the bridge thread.
        runOnUiThread { webView.visibility = View.VISIBLE }
    }

    override fun setCanBack(canGoBack: Boolean) {
        canBack = canGoBack
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While false, back presses are swallowed and the activity stays open.
        if (canBack) {
            super.onBackPressed()
        }
    }

    companion object {
        const val JS_API_NAME = "gameApi"
        const val GAME_URL_KEY = "gameUrl"
    }
}
