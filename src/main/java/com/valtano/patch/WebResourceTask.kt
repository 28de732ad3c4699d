/*
 * Pairs a manifest resource with a mutable, nullable File that can be assigned later.
 */
package com.valtano.patch

import java.io.File

data class WebResourceTask(
        val resource: WebManifestResource,
        var file: File?
)
