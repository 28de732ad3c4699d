/*
 * Builds a com.tencent.smtt WebView on a bare activity and checks that MyWebViewClient2 opens
 * intercepted links in another activity. The started intent carries the link as its data. When the
 * package manager reports an app for a t.me link, the intent is pinned to that app's package;
 * otherwise no package is set.
 */
package com.valtano.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebView
import com.valtano.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyWebViewClient2Test {
    private fun request(url: String) = AppHost.request<WebResourceRequest>(url)

    @Test
    fun socialLinksOpenInTheirAppsOrTheBrowser() {
        val activity = Robolectric.setupActivity(Activity::class.java)
        val webView = WebView(activity)
        val client = MyWebViewClient2(activity)
        webView.webViewClient = client
        // Interception's return value is ignored; only the activity it starts is checked.
        fun open(url: String): Intent {
            client.shouldInterceptRequest(webView, request(url))
            return shadowOf(activity).nextStartedActivity
        }

        val discord = open("https://discord.gg/abc")
        assertEquals("https://discord.gg/abc", discord.dataString)
        // No app is registered for this link, so the intent is left without a package and the
        // system chooses, for example, a browser.
        assertNull(discord.`package`)
        assertEquals("https://twitter.com/valtano", open("https://twitter.com/valtano").dataString)
        // Custom schemes are handed on unchanged.
        assertEquals("myapp://open", open("myapp://open").dataString)

        // Registers a resolver for this exact intent so the client finds the app installed.
        val telegram = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/valtano/1")).setPackage("org.telegram.messenger")
        shadowOf(activity.packageManager).addResolveInfoForIntent(telegram, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.telegram.messenger"; name = "Telegram" }
        })
        assertEquals("org.telegram.messenger", open("https://t.me/valtano/1").`package`)
    }
}
