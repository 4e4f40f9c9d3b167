/*
 * Models one preview entry; every field defaults to null, so an instance can be built from any
 * subset of values.
 */
package com.norsalix.PixelFans.api

data class WarehousePreviewImage(
    val sortOrder: Int? = null,
    val productPreview: String? = null,
    val isGift: Int? = null,
    val upTime: String? = null,
    val text: String? = null,
    val type: Int? = null
)
