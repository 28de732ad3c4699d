/*
 * Keeps a local set of web resource patches in step with a remote manifest and unpacks them into
 * cacheProviderDir. initCheck drives the flow. It first seeds the resources folder from the
 * bundled patch_pre assets when no usable local manifest exists, or when the bundled manifest has
 * a higher version. It then fetches the remote manifest and, if that version is newer, downloads
 * every listed resource through the shared Downloader. resourceTasks is the shared state: seeding
 * and batchDownload fill it, downloadAndDealFile sets each task's file, and unzipPatchResources
 * walks it to extract or copy each resource.
 */
package com.valtano.patch

import android.content.Context
import android.util.Log
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.PathUtils
import com.valtano.ValtaNoApplication
import com.valtano.libs.Downloader
import com.valtano.libs.MyTaskExecuteManager
import kotlinx.coroutines.delay
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Reads bundled assets through host; the companion's shared instance is built from the application
 * context.
 */
class PatchUpdateManager(private val host: Context) {
    private var localLastManifestData: WebInfoManifest? = null
    private var remoteManifestData: WebInfoManifest? = null

    /**
     * Holds one task per manifest resource; a task whose file is non-null counts as present, and
     * batchDownload replaces the whole list.
     */
    private val resourceTasks = mutableListOf<WebResourceTask>()

    private val poolSize = 5
    private val threadPool: ExecutorService = Executors.newFixedThreadPool(poolSize)

    private val downloadDir: File by lazy {
        File(PathUtils.getInternalAppDataPath() + "/resources")
    }

    private val patchDir: File by lazy {
        File(PathUtils.getInternalAppDataPath() + "/patches")
    }

    private val manifestFile: File by lazy {
        File(downloadDir.absolutePath + "/manifest.json")
    }

    /**
     * Root for unpacked output; each resource lands under its own dest subfolder here.
     */
    val cacheProviderDir: File by lazy {
        File(PathUtils.getInternalAppDataPath() + "/cacheProvider")
    }

    /**
     * Assets folder that holds the bundled resources together with their manifest.json.
     */
    val patchFolder = "patch_pre"

    companion object {
        private const val TAG = "PatchUpdateManager"

        private const val REMOTE_MANIFEST_KEY = "remoteManifest"
        private const val REMOTE_MANIFEST_PATH = ""
        val instance: PatchUpdateManager by lazy { PatchUpdateManager(ValtaNoApplication.app.applicationContext) }

        private val downloader = Downloader()
    }

    /**
     * Prefers the remote manifest once it has been fetched, so getConfig reads remote values after
     * a successful check and local ones before that.
     */
    val manifest: WebInfoManifest?
        get() = remoteManifestData ?: localLastManifestData

    /**
     * Falls back to defaultValue when no manifest is loaded or the config map lacks the key.
     */
    fun getConfig(key: String, defaultValue: String): String {
        return manifest?.config?.get(key) ?: defaultValue
    }

    suspend fun initCheck() {
        // 1. create download dir
        FileUtils.createOrExistsDir(downloadDir)
        // 2. check assets
        if (shallOverwriteLocalToAssets()) {
            // 2.1 copy assets patch_pre to resources
            copyAssets()

            // 2.2 read manifest from manifest.json
            val data = GsonUtils.fromJson(FileIOUtils.readFile2String(manifestFile), WebInfoManifest::class.java)
            localLastManifestData = data

            // 2.3 create patch task from assets manifest.json
            for ((_, resource) in data.resources) {
                // Uses the same downloadDir/fileName path that copyAssets wrote to, so each seeded
                // task points at its copied asset.
                val file = File(downloadDir.absolutePath + "/" + resource.fileName)
                val task = WebResourceTask(resource, file)
                resourceTasks.add(task)
            }

            // 2.4 unzip all resources
            unzipPatchResources()
        }

        // read manifest from manifest.json
        localLastManifestData = GsonUtils.fromJson(FileIOUtils.readFile2String(manifestFile), WebInfoManifest::class.java)

        // 3. check remote manifest
        if (!checkShallDownloadPatch()) {
            // Returns when the remote manifest could not be fetched or is not newer; anything
            // unpacked from assets above stays in place.
            return
        }

        Log.d(TAG, "check finish, shall download")

        // 4. batch download patch
        batchDownload(remoteManifestData!!)

        // 5. write remoteManifest to manifest.json once every file is downloaded, so a failed one is fetched again
        if (resourceTasks.all { it.file != null }) {
            // The manifest is rewritten only when every task has a file. Otherwise the local
            // version stays lower, so the next run compares again and retries the download.
            FileIOUtils.writeFileFromString(manifestFile, GsonUtils.toJson(remoteManifestData))
        }

        delay(10)

        // 6. unzip all resources
        unzipPatchResources()
    }

    /**
     * Returns true when manifest.json is missing, unreadable or parses to null. Otherwise it
     * compares versions: for example, local 3 against assets 4 gives true and the assets overwrite
     * the local copy.
     */
    private suspend fun shallOverwriteLocalToAssets(): Boolean {
        if (!manifestFile.exists()) {
            return true
        }
        // check assets
        val assetsManifest = GsonUtils.fromJson(readAssetsFileToString("$patchFolder/manifest.json"), WebInfoManifest::class.java)
        val localManifest = try {
            GsonUtils.fromJson(FileIOUtils.readFile2String(manifestFile), WebInfoManifest::class.java)
        } catch (e: Exception) {
            return true
        } ?: return true

        return localManifest.version < assetsManifest.version
    }

    /**
     * readLine strips line breaks, so the lines are joined with nothing between them; this suits
     * JSON but not text that relies on newlines.
     */
    private fun readAssetsFileToString(path: String): String {
        val assets = host.assets
        val inputStream = assets.open(path)
        val reader = BufferedReader(InputStreamReader(inputStream))
        val builder = StringBuilder()
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            builder.append(line)
        }
        reader.close()
        return builder.toString()
    }

    /**
     * Sets every task's file to its expected path even when that file is missing, which only logs
     * a warning. Files whose extension contains "zip" are extracted into cacheProviderDir/dest.
     * Other files are copied to cacheProviderDir/dest/fileName. An extraction error is logged and
     * the loop goes on to the next task.
     */
    private fun unzipPatchResources() {
        val iterator = resourceTasks.iterator()
        while (iterator.hasNext()) {
            val task = iterator.next()
            val file = File(downloadDir.absolutePath + "/" + task.resource.fileName)
            task.file = file
            if (file.exists().not()) {
                Log.w(TAG, "task(${task.resource.fileName}).file except to be ${file.path} not exist!")
            }
            val extension = file.extension
            if (extension.contains("zip")) {
                val internalPath = PathUtils.join(cacheProviderDir.absolutePath, task.resource.dest)
                FileUtils.createOrExistsDir(internalPath)
                try {
                    UnzipUtils.unzipFileIntoDirectory(file, internalPath)
                    Log.d(TAG, "unzip file $file to $internalPath success")
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, "unzip file $file to $internalPath failed,${e.message}")
                }
            } else {
                val internalPath = PathUtils.join(cacheProviderDir.absolutePath + "/" + task.resource.dest, task.resource.fileName)
                FileUtils.copy(file.absolutePath, internalPath)
                Log.d(TAG, "copy file $file to $internalPath success")
            }
        }
    }

    /**
     * Throws when the remote manifest cannot be obtained, so checkShallDownloadPatch treats that
     * case as "no update".
     */
    private suspend fun readManifests() {
        localLastManifestData = GsonUtils.fromJson(FileIOUtils.readFile2String(manifestFile), WebInfoManifest::class.java)
        val remoteManifest = downloadManifest() ?: throw Exception("download failed")
        remoteManifestData = remoteManifest
    }

    private suspend fun checkShallDownloadPatch(): Boolean {
        try {
            readManifests()
            // A strict comparison: remote 5 against local 4 gives true, while equal versions give
            // false. Any exception, including a null manifest, also yields false.
            return remoteManifestData!!.version > localLastManifestData!!.version
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Rebuilds the task list from the remote manifest with every file unset and runs
     * downloadAndDealFile for each task. initCheck ignores the returned flag and checks the task
     * files instead.
     */
    private suspend fun batchDownload(manifest: WebInfoManifest): Boolean {
        resourceTasks.clear()
        val map = manifest.resources
        val resources = map.mapNotNull { WebResourceTask(it.value, null) }
        resourceTasks.addAll(resources)
        val result = MyTaskExecuteManager.batchStartTasks(3, 2, resourceTasks) { task ->
            downloadAndDealFile(task)
        }
        Log.d(TAG, "所有文件下载完成！")
        return result
    }

    /**
     * Finds the matching task in resourceTasks by link and sets its file when the local MD5
     * matches or when the download succeeds. The computed MD5 is lowercased before being compared
     * with the manifest value, which is used as given.
     */
    private suspend fun downloadAndDealFile(task: WebResourceTask) {
        val downloadPath = downloadDir.absolutePath + "/" + task.resource.fileName
        val existsModel = resourceTasks.firstOrNull { it.resource.link == task.resource.link }
        val file = File(downloadPath)
        if (file.exists()) {
            // check md5
            val md5 = EncryptUtils.encryptMD5File2String(file).lowercase()
            Log.d(TAG, "下载前比对md5, 文件MD5 = $md5, 资源md5 = ${task.resource.md5}")
            if (md5 == task.resource.md5) {
                // md5 valid ignore
                existsModel?.let {
                    it.file = file
                }
            } else {
                Log.w(TAG, "md5 比对不同，进行下载覆盖")
            }
        } else {
            Log.d(TAG, "$downloadPath 文件不存在,开始下载")
        }
        // Runs in both branches above; a true result marks the matching task's file.
        val downloadResult = downloader.download(task.resource.link, downloadPath)
        existsModel?.let {
            if (downloadResult) {
                it.file = file
            }
        }
    }

    /**
     * 下载远程 manifest，失败返回 null
     * @return WebInfoManifest?
     */
    private suspend fun downloadManifest(): WebInfoManifest? {
        // Takes the URL from the config key remoteManifest, falling back to REMOTE_MANIFEST_PATH.
        // Both a thrown error and a null body end in a null return.
        val content: ByteArray? = try {
            downloader.downloadToMemory(getConfig(REMOTE_MANIFEST_KEY, REMOTE_MANIFEST_PATH))
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        try {
            if (content != null) {
                Log.d(TAG, "content length = ${content.size}")
                // Decodes the downloaded bytes as UTF-8 before Gson parses them.
                val newContent = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(content)).toString()
                return GsonUtils.fromJson(newContent, WebInfoManifest::class.java)
            } else {
                throw Exception("download failed")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * assets 添加默认资源
     */
    private suspend fun copyAssets() {
        // Copies every entry of patch_pre, including manifest.json, into downloadDir and deletes
        // any old file first. A failure on one entry is only logged, so the remaining entries are
        // still copied.
        try {
            val assets = host.assets
            val assetNames = assets.list(patchFolder)
            if (assetNames != null) {
                assetNames.forEach { item ->
                    // 将 assets 中的文件拷贝到下载目录
                    try {
                        // This path is relative to the assets root; it is only used to open the
                        // asset and to take its name.
                        val fileFrom = File("$patchFolder/$item")
                        val fileTo = File("${downloadDir}/${fileFrom.name}")
                        FileUtils.createFileByDeleteOldFile(fileTo)
                        val inputStream: InputStream = assets.open(fileFrom.path)
                        val fileOutputStream = FileOutputStream(fileTo)
                        val byteArray = ByteArray(1204)
                        var byteCount:Int
                        try {
                            while (inputStream.read(byteArray).also{ byteCount = it } != -1) {
                                fileOutputStream.write(byteArray, 0, byteCount)
                            }
                            fileOutputStream.flush()
                        } finally {
                            // Both streams are closed even if reading or writing throws part way
                            // through.
                            inputStream.close()
                            fileOutputStream.close()
                        }
                        Log.d(TAG, "copy file $item success")
                    } catch (e: Exception) {
                        Log.w(TAG, "copy file $item failed")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 从asset目录下，创建补丁包
     */
    private suspend fun createPatchFromAssets() {
    }

    private suspend fun downloadPatch() {
    }
}
