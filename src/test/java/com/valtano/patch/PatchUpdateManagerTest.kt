/*
 * Runs PatchUpdateManager.initCheck against the app's internal data folder and a loopback
 * HttpServer. The server answers each request path with the bytes stored in files, or 404 when
 * there are none. writeLocalManifest rewrites the local manifest from the shipped asset manifest,
 * with a chosen version and a remoteManifest entry pointing at the server. The tests check when
 * shipped assets overwrite the cached start page. They also check that a newer remote manifest
 * replaces the local one only once every resource it lists has downloaded.
 */
package com.valtano.patch

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.PathUtils
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PatchUpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val data = PathUtils.getInternalAppDataPath()
    private val manifestFile = File("$data/resources/manifest.json")
    private val startPage = File("$data/cacheProvider/game/index.html")
    private val shipped = app.assets.open("patch_pre/index.html").readBytes()
    private val files = mutableMapOf<String, ByteArray>()
    /**
     * Port 0 picks a free port, bound to loopback only.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    private val address = "http://localhost:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    private fun initCheck() = runBlocking { PatchUpdateManager(app).initCheck() }

    private fun writeLocalManifest(version: Int) {
        val shippedManifest = GsonUtils.fromJson(app.assets.open("patch_pre/manifest.json").reader(), WebInfoManifest::class.java)
        // Keeps every shipped config entry and adds or replaces remoteManifest.
        val config = shippedManifest.config + ("remoteManifest" to "$address/manifest.json")
        manifestFile.writeText(GsonUtils.toJson(shippedManifest.copy(version = version, config = config)))
    }

    @Test
    fun assetsPatchTheFirstRunAndANewerVersionOnly() {
        // With no local manifest yet, the shipped start page is copied into cacheProvider/game.
        initCheck()
        assertArrayEquals(shipped, startPage.readBytes())

        startPage.writeText("old")
        writeLocalManifest(1)
        // A local version of 1 is not older than the assets, so the edited page survives.
        initCheck()
        assertEquals("old", startPage.readText())

        writeLocalManifest(0)
        // At version 0 the assets count as newer and overwrite the page again.
        initCheck()
        assertArrayEquals(shipped, startPage.readBytes())
    }

    @Test
    fun newerRemoteManifestIsDownloadedAndApplied() {
        initCheck()
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("js/app.js")); it.write("app".toByteArray()) }
        }.toByteArray()
        files["/game.zip"] = zip
        val remote = WebInfoManifest(
            2, "test", 1, 1,
            mapOf(
                "game" to WebManifestResource("game.zip", "$address/game.zip", "game", null),
                "extra" to WebManifestResource("extra.txt", "$address/extra.txt", "data", null)
            ),
            mapOf("gameUrl" to "remote"),
            emptyList()
        )
        writeLocalManifest(1)
        val local = manifestFile.readText()

        // /manifest.json is still unserved (404), so the local manifest stays byte for byte the
        // same.
        initCheck()
        assertEquals(local, manifestFile.readText())

        // A remote version equal to the local one is not applied.
        files["/manifest.json"] = GsonUtils.toJson(remote.copy(version = 1)).toByteArray()
        initCheck()
        assertEquals(local, manifestFile.readText())

        // Version 2 is newer, but /extra.txt still returns 404. The whole update is dropped and
        // the local manifest is left as it was.
        files["/manifest.json"] = GsonUtils.toJson(remote).toByteArray()
        initCheck()
        assertEquals(local, manifestFile.readText())

        files["/extra.txt"] = "extra".toByteArray()
        // A fresh manager, so getConfig reads the config this very check loaded.
        val manager = PatchUpdateManager(app)
        runBlocking { manager.initCheck() }
        assertEquals(2, GsonUtils.fromJson(manifestFile.readText(), WebInfoManifest::class.java).version)
        assertEquals("remote", manager.getConfig("gameUrl", ""))
        // Each resource's third field names its folder under cacheProvider. game.zip is extracted
        // there, so its entry becomes game/js/app.js.
        assertEquals("app", File("$data/cacheProvider/game/js/app.js").readText())
        assertEquals("extra", File("$data/cacheProvider/data/extra.txt").readText())
        // Extracting into the game folder adds files beside index.html and leaves the shipped page
        // in place.
        assertArrayEquals(shipped, startPage.readBytes())
    }
}
