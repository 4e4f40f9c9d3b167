/*
 * Models one product entry whose every property is nullable and defaults to null, so an instance
 * can be built from any subset of fields; artist details nest inside an ArtistVo.
 */
package com.norsalix.PixelFans.api

data class DirectProductItem(
    val id: Int? = null,
    val onePrice: String? = null,
    val title: String? = null,
    val coverUrl: String? = null,
    val tag: String? = null,
    val tagList: List<String>? = null,
    val artistId: Int? = null,
    val userId: Int? = null,
    val upTime: String? = null,
    val viewCount: Int? = null,
    val collectd: Boolean? = null,
    val collectCount: Int? = null,
    val exclusive: Int? = null,
    val popularity: Int? = null,
    val buyType: Int? = null,
    val type: Int? = null,
    val buyCount: Int? = null,
    val artistVo: ArtistVo? = null
)
