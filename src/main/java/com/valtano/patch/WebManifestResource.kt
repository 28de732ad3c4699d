/*
 * One manifest resource: file name, link, dest and a nullable md5.
 */
package com.valtano.patch

data class WebManifestResource(
        val fileName: String,
        val link: String,
        val dest: String,
        val md5: String?
)
