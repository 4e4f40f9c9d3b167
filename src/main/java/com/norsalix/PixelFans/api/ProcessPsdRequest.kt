/*
 * Bundles a PSD file reference, qq value and names, plus an optional mask file.
 */
package com.norsalix.PixelFans.api

data class ProcessPsdRequest(
    val qq: String,
    val psdFile: String,
    val names: ProcessPsdNames,
    val maskFile: String = ""
)
