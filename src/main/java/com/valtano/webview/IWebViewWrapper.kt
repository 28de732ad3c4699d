/*
 * Callbacks through which CommonGameJsApi reports page display and back-navigation state.
 */
package com.valtano.webview

interface IWebViewWrapper {
    fun onGamePageShow()

    fun setCanBack(canGoBack: Boolean)
}
