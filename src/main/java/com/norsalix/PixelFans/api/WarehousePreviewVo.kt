/*
 * Pairs a product id and title with its WarehousePreviewImage list; each field may be null.
 */
package com.norsalix.PixelFans.api

data class WarehousePreviewVo(
    val productId: Int? = null,
    val title: String? = null,
    val previewUrls: List<WarehousePreviewImage>? = null
)
