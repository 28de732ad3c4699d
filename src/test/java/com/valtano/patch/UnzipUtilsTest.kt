/*
 * Builds one zip holding a nested entry, an entry named "../x" and a top-level file. It then runs
 * both unzipFileIntoDirectory and unzip, each into its own fresh folder. Both must extract the
 * normal entries and must not write x outside the target.
 */
package com.valtano.patch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UnzipUtilsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun bothExtractNestedEntriesAndRejectEscapingOnes() {
        val archive = folder.newFile("a.zip")
        ZipOutputStream(archive.outputStream()).use { zip ->
            for ((name, text) in listOf("js/app.js" to "app", "../x" to "evil", "top.txt" to "top")) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        val unzips = listOf<(File, String) -> Unit>(UnzipUtils::unzipFileIntoDirectory, UnzipUtils::unzip)
        for ((i, unzip) in unzips.withIndex()) {
            // The target is a child "out", so the folder that "../x" would reach is the per-case
            // folder and can be checked.
            val dest = File(folder.newFolder("case$i"), "out")
            dest.mkdirs()
            unzip(archive, dest.path)
            assertEquals("app", File(dest, "js/app.js").readText())
            assertEquals("top", File(dest, "top.txt").readText())
            // "../x" would resolve to dest's parent; the file must not appear there.
            assertFalse(File(dest.parentFile, "x").exists())
        }
    }
}
