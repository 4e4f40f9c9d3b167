/*
 * Pairs a preview string with its sort position; either may be absent.
 */
package com.norsalix.PixelFans.api

data class ProductPreviewVo(
    val sortOrder: Int? = null,
    val productPreview: String? = null
)
