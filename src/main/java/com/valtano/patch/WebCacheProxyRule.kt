/*
 * A value pairing a prefix string with a dest string.
 */
package com.valtano.patch

data class WebCacheProxyRule(
        val prefix: String,
        val dest: String
)
