/*
 * Groups one artist's id, name and avatar URL with that artist's preview list, and every field
 * defaults to null.
 */
package com.norsalix.PixelFans.api

data class WarehousePaintingArtistGroup(
    val artistId: Int? = null,
    val artistName: String? = null,
    val artistAvatarUrl: String? = null,
    val warehousePreviewVos: List<WarehousePreviewVo>? = null
)
