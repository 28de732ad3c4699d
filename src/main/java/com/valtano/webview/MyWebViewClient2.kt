/*
 * Intercepts requests in a com.tencent.smtt WebView and sends Twitter, Discord and Telegram links,
 * plus any non-network URL, to outside apps through ACTION_VIEW intents. shouldInterceptRequest
 * picks a handler by URL prefix; each handler tries a dedicated app or deep link first, checks
 * resolveActivity, and otherwise opens the original URL with any app that handles it.
 */
package com.valtano.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.URLUtil
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import java.util.regex.Pattern

class MyWebViewClient2(private val act: Activity) : WebViewClient() {
    override fun shouldInterceptRequest(
        webView: WebView?,
        webResourceRequest: WebResourceRequest?
    ): WebResourceResponse? {
        // With no request there is nothing to match, so null leaves loading to the WebView.
        if (webResourceRequest == null) return null
        val url = webResourceRequest.url.toString()
        Log.d("webRequest", url)
        if (URLUtil.isNetworkUrl(url)) {
            // 分发
            when {
                url.startsWith("https://twitter.com/") -> {
                    handleTwitterJump(url)
                }
                url.startsWith("https://discord.gg/") -> {
                    handleDiscord(url)
                }
                url.startsWith("https://t.me") -> {
                    handleTelegram(url)
                }
                else -> return super.shouldInterceptRequest(webView, webResourceRequest)
            }
            // Null still lets the WebView load the URL itself; the handler has only launched an
            // external activity alongside it.
            return null
        } else {
            // A non-network scheme is offered to an external app; a failure is only printed, and
            // the request then falls through to the default.
            Log.d("webview", "打开程序 ${webResourceRequest.url}")
            try {
                val intent = Intent(Intent.ACTION_VIEW, webResourceRequest.url)
                act.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return super.shouldInterceptRequest(webView, webResourceRequest)
    }

    private fun handleTelegram(url: String) {
        val uri = Uri.parse(url)
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (uri != null) {
            if ("t.me" == uri.host && uri.pathSegments.size == 2) {
                intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    setPackage("org.telegram.messenger")
                }
                // Without the Telegram app installed, the plain VIEW intent is used instead.
                if (intent.resolveActivity(act.packageManager) == null) {
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                }
            }
        }
        act.startActivity(intent)
    }

    private fun handleTwitterJump(url: String) {
        val matcher = Pattern.compile("https://twitter.com/(.*)").matcher(url)
        if (matcher.find()) {
            handleDeepLink("twitter://user?screen_name=${matcher.group(1)}", url)
        } else {
            act.startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(url)
                )
            )
        }
    }

    private fun handleDiscord(url: String) {
        val matcher = Pattern.compile("https://discord.gg/(.*)").matcher(url)
        if (matcher.find()) {
            // The invite URL is rebuilt from the captured code and limited to the com.discord
            // package; without that app the original URL opens.
            val discordUrl = "https://discord.gg/${matcher.group(1)}"
            val discordUri = Uri.parse(discordUrl)
            val intent = Intent(
                Intent.ACTION_VIEW, discordUri
            )
            intent.setPackage("com.discord")
            if (intent.resolveActivity(act.packageManager) != null) {
                act.startActivity(intent)

            } else {
                act.startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(url)
                    )
                )
            }
        } else {
            act.startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(url)
                )
            )
        }
    }

    /**
     * The deep link is used only when some activity resolves it; otherwise url opens as an
     * ordinary link.
     */
    private fun handleDeepLink(deepLink: String, url: String) {
        val uri = Uri.parse(deepLink)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (intent.resolveActivity(act.packageManager) != null) {
            act.startActivity(intent)
        } else {
            act.startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(url)
                )
            )
        }
    }


}
