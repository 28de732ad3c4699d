/*
 * Serves WebView requests from cached files when the URL matches a proxy rule in the patch
 * manager's manifest, and hands non-network URLs to other apps. shouldInterceptRequest asks
 * matchManifest, which tries the rules in order and lets getInputStreamByRule map the URL to a
 * file under the cache provider directory; the first stream found is served.
 */
package com.valtano.webview

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valtano.patch.PatchUpdateManager
import com.valtano.patch.WebCacheProxyRule
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URL

class CachedWebViewClient constructor(
    private val holder: Context,
    protected val patchManager: PatchUpdateManager,
) : WebViewClient() {

    val TAG: String = "CachedWebViewClient"
    val isDev = true

    /**
     * Network URLs keep the default behaviour; any other scheme is offered to an external app, and
     * returning true keeps the WebView from loading it even when no app could be started.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        if (URLUtil.isNetworkUrl(request.url.toString())) {
            return super.shouldOverrideUrlLoading(view, request)
        }
        Log.d("webview", "打开程序 ${request.url}")
        try {
            val intent = Intent(Intent.ACTION_VIEW, request.url)
            holder.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val url = request.url.toString()
        Log.d("load url", url)
        val inputFileStream = matchManifest(url)
        if (inputFileStream != null) {
            try {
                // The MIME type is looked up from the URL's file extension, so an unknown or
                // missing extension gives a null type.
                return WebResourceResponse(
                    MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)),
                    "UTF-8",
                    inputFileStream
                )
            } catch (e: IOException) {
                e.printStackTrace()
                return super.shouldInterceptRequest(view, request)
            }
        }
        // Returning null means no cached file matched, so the WebView fetches the request itself.
        return null
    }

    private fun matchManifest(url: String): FileInputStream? {
        var stream: FileInputStream? = null
        // A null manifest leaves stream null; a matching rule whose file cannot be opened is
        // logged and the next matching prefix is tried.
        patchManager.manifest?.apply {
            for (proxyRule in proxyRules) {
                if (url.startsWith(proxyRule.prefix)) {
                    try {
                        stream = getInputStreamByRule(url, proxyRule)
                        break
                    } catch (e: Exception) {
                        Log.e(TAG, e.message ?: "")
                    }
                }
            }
        }
        Log.i(TAG, "mismatched! url = $url")
        return stream
    }

    private fun getInputStreamByRule(url: String, proxyRule: WebCacheProxyRule): FileInputStream {
        val originUrl = URL(url)
        val prefixUrl = "${originUrl.protocol}://${originUrl.host}${originUrl.path}"
        val fileName = if (proxyRule.prefix.endsWith("/")) {
            prefixUrl.replace(
                proxyRule.prefix,
                "${patchManager.cacheProviderDir.absolutePath}/${proxyRule.dest}/"
            )
        } else {
            prefixUrl.replace(
                proxyRule.prefix,
                "${patchManager.cacheProviderDir.absolutePath}/${proxyRule.dest}"
            )
        }


        // Both paths are canonicalised so ".." segments are resolved first; the file must lie
        // strictly inside the cache directory, or the IOException makes matchManifest try the next
        // rule.
        val baseDir = patchManager.cacheProviderDir.canonicalFile
        val file = File(fileName).canonicalFile
        if (!file.path.startsWith(baseDir.path + File.separator)) {
            throw IOException("file is outside the cache dir, url = $url")
        }
        Log.d(TAG, "matched! url = $url, file = $file")
        return FileInputStream(file)
    }

    /**
     * This older overload loads every URL in the same WebView; url must be non-null.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        Log.d("should ?", url!!)
        view.loadUrl(url)
        return true
    }

    override fun shouldInterceptRequest(view: WebView?, url: String): WebResourceResponse? {
        return super.shouldInterceptRequest(view, url)
    }

}
