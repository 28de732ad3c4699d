/*
 * Bridges page JavaScript calls to the activity and its IWebViewWrapper; every method returns
 * true.
 */
package com.valtano.webview

import android.app.Activity
import android.webkit.JavascriptInterface
import com.blankj.utilcode.util.LogUtils

class CommonGameJsApi(private val activity: Activity, private val holder: IWebViewWrapper) {
    
    @JavascriptInterface
    fun backToHome(msg:Any):Boolean{
        LogUtils.d("CommonGameJsApi: call: backToHome")
        activity.finish()
        
        return true
    }
    
    @JavascriptInterface
    fun isBackDesk(msg:Any):Boolean{
        // Only the exact string "true" enables going back; a non-String argument throws
        // ClassCastException.
        val canGoBack = msg as String == "true"
        LogUtils.d("isBackDesk call", msg, "value = ", canGoBack)
        holder.setCanBack(canGoBack)
        return true
    }
    
    @JavascriptInterface
    fun onPageShow(msg: Any): Boolean {
        LogUtils.d("CommonGameJsApi: call: onPageShow")
        holder.onGamePageShow()
        return true
    }
}
