/*
 * An immutable manifest holding a version, env, app version bounds, string-keyed resources, string
 * config and proxy rules.
 */
package com.valtano.patch

data class WebInfoManifest(
        val version: Int,
        val env: String,
        val newestAppVersion: Int,
        val minimumAppVersion: Int,
        val resources: Map<String, WebManifestResource>,
        val config: Map<String, String>,
        val proxyRules: List<WebCacheProxyRule>
)
