package com.valtano.webview

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.valtano.AppHost
import com.valtano.MainActivity
import com.valtano.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    private fun request(url: String) = AppHost.request<WebResourceRequest>(url)

    @Test
    fun gameScreenServesCachedFilesAndHandsOnOtherLinks() {
        val main = AppHost.startApp()
        val webView = main.findViewById<WebView>(R.id.webView)
        val client = shadowOf(webView).webViewClient

        // The query string does not stop the page from being served from the cached start page.
        val page = client.shouldInterceptRequest(webView, request("https://game.valtano.local/game/index.html?v=1"))!!
        assertArrayEquals(main.assets.open("patch_pre/index.html").readBytes(), page.data.readBytes())
        assertEquals("text/html", page.mimeType)
        assertNull(client.shouldInterceptRequest(webView, request("https://elsewhere.local/game/index.html")))
        // Climbing out with ".." would reach the local manifest, so the client must not serve it.
        assertNull(client.shouldInterceptRequest(webView, request("https://game.valtano.local/game/../../resources/manifest.json")))

        // A tel: link is handled by the client, which hands it to another activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("tel:123", started.dataString)
        // A same-host page is loaded in the WebView itself, and no activity is started.
        client.shouldOverrideUrlLoading(webView, request("https://game.valtano.local/game/next.html"))
        assertEquals("https://game.valtano.local/game/next.html", shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun pageApiControlsTheGameScreen() {
        val main = AppHost.startApp()
        val webView = main.findViewById<WebView>(R.id.webView)
        val api = shadowOf(webView).getJavascriptInterface(MainActivity.JS_API_NAME) as CommonGameJsApi

        // The view starts INVISIBLE until the page reports that it has shown.
        assertEquals(View.INVISIBLE, webView.visibility)
        // Called from a background thread, like the JavaScript bridge. The main looper is then
        // idled so the posted visibility change runs.
        Thread { api.onPageShow("") }.apply { start() }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, webView.visibility)

        api.isBackDesk("false")
        main.onBackPressed()
        assertFalse(main.isFinishing)
        api.isBackDesk("true")
        main.onBackPressed()
        assertTrue(main.isFinishing)

        // A new activity, since main is already finishing and cannot show backToHome's effect.
        val other = Robolectric.setupActivity(MainActivity::class.java)
        (shadowOf(other.findViewById<WebView>(R.id.webView)).getJavascriptInterface(MainActivity.JS_API_NAME) as CommonGameJsApi).backToHome("")
        assertTrue(other.isFinishing)
    }
}
