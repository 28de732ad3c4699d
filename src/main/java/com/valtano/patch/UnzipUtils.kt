/*
 * Extracts a zip archive into a destination directory in one of two ways: unzipFileIntoDirectory
 * streams entries in order through ZipInputStream, while unzip walks the entry list with ZipFile
 * and first replaces existing files and directories. Both check each entry's resolved path with
 * isInsideDir and skip entries that fall outside the destination. A failing entry is logged and
 * the loop moves on to the next one. The shared logDetail flag gates the debug logs.
 */
package com.valtano.patch

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

object UnzipUtils {
    private const val TAG = "UnzipUtil"
    /**
     * When true, logD emits per-entry debug logs; warnings and errors are logged regardless.
     */
    var logDetail = false

    private const val BUFFER_SIZE = 1024

    /**
     * The archive is opened before the try, so a missing file throws to the caller; per-entry
     * errors are logged and skipped, and the outer finally closes both streams.
     */
    fun unzipFileIntoDirectory(archive: File, destinationDir: String) {
        val fileInputStream = FileInputStream(archive)
        val zipInputStream = ZipInputStream(BufferedInputStream(fileInputStream))
        var zipEntry: ZipEntry? = null
        try {
            while (zipInputStream.nextEntry.also { zipEntry = it } != null) {
                try {
                    val newFile = File(destinationDir + File.separator + zipEntry!!.name)
                    logD(TAG, "file = ${archive.name} dest = ${newFile.path}")
                    // A name like "../x" resolves outside destinationDir; the throw lands in the
                    // per-entry catch, so that entry is skipped and extraction continues.
                    if (!isInsideDir(destinationDir, newFile)) {
                        throw IOException("entry is outside of the target dir: ${zipEntry!!.name}")
                    }

                    if (zipEntry!!.isDirectory) {
                        newFile.mkdirs()
                        continue
                    } else {
                        val buffer = ByteArray(BUFFER_SIZE)
                        newFile.parentFile?.mkdirs()
                        val fileOutputStream = FileOutputStream(newFile)
                        val bufferedOutputStream = BufferedOutputStream(fileOutputStream, BUFFER_SIZE)
                        var length: Int
                        try {
                            // read returns -1 at the end of the current entry rather than the
                            // archive, so this loop copies exactly one entry.
                            while (zipInputStream.read(buffer, 0, BUFFER_SIZE).also { length = it } != -1) {
                                bufferedOutputStream.write(buffer, 0, length)
                            }
                            bufferedOutputStream.flush()
                        } finally {
                            bufferedOutputStream.close()
                            fileOutputStream.close()
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "unzip entry $zipEntry failed! msg = ${e.message}")
                }
            }
        } finally {
            zipInputStream.close()
            fileInputStream.close()
        }
    }

    /**
     * Never throws: ZipException and any other exception reaching this level are caught and
     * logged.
     */
    fun unzip(zipFilePath: File, destDirectory: String) {
        try {
            val destDir = File(destDirectory)
            if (!destDir.exists()) {
                destDir.mkdirs()
            }
            val zipFile = ZipFile(zipFilePath)
            for (entry in zipFile.entries().asSequence()) {
                try {
                    logD(TAG, "try unzip $entry")
                    val entryInputStream = zipFile.getInputStream(entry)
                    val filePath = destDirectory + File.separator + entry.name
                    if (!isInsideDir(destDirectory, File(filePath))) {
                        entryInputStream.close()
                        throw IOException("entry is outside of the target dir: ${entry.name}")
                    }
                    if (!entry.isDirectory) {
                        // if the entry is a file, extract it
                        logD(TAG, ">> filePath = $filePath, extract File")
                        // Any existing file at the path is removed and recreated empty before
                        // extractFile writes into it.
                        com.blankj.utilcode.util.FileUtils.delete(filePath)
                        com.blankj.utilcode.util.FileUtils.createFileByDeleteOldFile(filePath)
                        extractFile(entryInputStream, filePath)
                    } else {
                        // if the entry is a directory, make the directory
                        logD(TAG, ">> filePath = $filePath, create dir")
                        val file = File(filePath)
                        // An existing directory is emptied and removed before being recreated, so
                        // files extracted beneath it earlier in this run are lost if its entry
                        // comes after theirs.
                        if (file.exists() && file.isDirectory) {
                            com.blankj.utilcode.util.FileUtils.deleteAllInDir(file)
                            com.blankj.utilcode.util.FileUtils.delete(file)
                            logD(TAG, "delete dir = $file")
                        }
                        com.blankj.utilcode.util.FileUtils.createOrExistsDir(file)
                        file.listFiles()?.forEach {
                            logD(TAG, "dir = $file, file = $it")
                        }
                    }
                    // extractFile leaves the entry stream open, so it is closed here.
                    entryInputStream.close()
                } catch (e: Exception) {
                    Log.w(TAG, ">> unzipFailed = $zipFilePath entry = $entry, error:${e.message}")
                }
            }
            zipFile.close()
        } catch (e: ZipException) {
            Log.w(TAG, "zip exception occurred!")
            Log.e(TAG, "${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "zip failed!")
            e.printStackTrace()
        }
    }

    /**
     * Both paths are canonicalized, so ".." and symlinks are resolved before comparing. For
     * example, dir "/data/web" and file "/data/web/../x" give target "/data/x", which fails the
     * prefix "/data/web/". The trailing separator also keeps "/data/webx/a" from matching.
     * Equality accepts an entry that resolves to the directory itself.
     */
    private fun isInsideDir(dir: String, file: File): Boolean {
        val base = File(dir + File.separator).canonicalPath
        val target = file.canonicalPath
        // File drops a trailing separator, so base usually lacks one; a root such as "/" already
        // ends with one.
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        return target == base || target.startsWith(prefix)
    }

    private fun logD(tag: String, msg: String) {
        if (logDetail) {
            Log.d(tag, msg)
        }
    }

    /**
     * Copies the stream in 2048-byte chunks and counts bytes for the log; an IOException is logged
     * rather than rethrown, so unzip continues as if the entry succeeded.
     */
    private fun extractFile(inputStream: InputStream, destFilePath: String) {
        try {
            val destFile = File(destFilePath)
            val fos = FileOutputStream(destFile)
            val buffer = ByteArray(2048)
            var size: Int
            var total = 0L
            try {
                while (inputStream.read(buffer).also { size = it } != -1) {
                    total += size.toLong()
                    fos.write(buffer, 0, size)
                }
                fos.flush()
            } finally {
                fos.close()
            }
            // The size is in whole kilobytes, so 3000 bytes logs as 2Kb.
            logD(TAG, "extract file success: file = $destFilePath, size = ${total / 1024}Kb)")
        } catch (e: IOException) {
            Log.w(TAG, "extract failed: file = $destFilePath, message = ${e.message}")
        }
    }
}
