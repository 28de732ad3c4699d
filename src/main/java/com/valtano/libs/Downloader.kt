/*
 * Fetches HTTP resources on the IO dispatcher with HttpURLConnection. downloadToMemory returns the
 * whole body or null, and download builds on it to write that body to a file. Both catch every
 * exception and log a warning under "Downloader" instead of throwing, so callers only ever see
 * true/false or null.
 */
package com.valtano.libs

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class Downloader {
    /**
     * Writes the body of link to path, creating its folder. False when the request fails.
     */
    suspend fun download(link: String, path: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // The body is fully buffered before the file is touched, so a failed request leaves no
            // partial file behind.
            val body = downloadToMemory(link) ?: return@withContext false
            val file = File(path)
            file.parentFile?.mkdirs()
            file.writeBytes(body)
            true
        } catch (e: Exception) {
            Log.w(TAG, "download $link to $path failed, ${e.message}")
            false
        }
    }

    /**
     * The body of url, or null when the request fails.
     */
    suspend fun downloadToMemory(url: String): ByteArray? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Any status outside 200..299, such as 404 or 500, gives null.
            if (connection.responseCode !in 200..299) {
                Log.w(TAG, "download $url failed, code = ${connection.responseCode}")
                return@withContext null
            }
            connection.inputStream.use { it.readBytes() }
        } catch (e: Exception) {
            Log.w(TAG, "download $url failed, ${e.message}")
            null
        } finally {
            // Runs on success, on a bad status and on an exception alike, so the connection is
            // always released.
            connection?.disconnect()
        }
    }

    companion object {
        private const val TAG = "Downloader"
        /**
         * Applied separately to connecting and to reading, 15 s each.
         */
        private const val TIMEOUT_MS = 15000
    }
}
