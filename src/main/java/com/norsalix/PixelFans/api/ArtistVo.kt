/*
 * Artist record decoded by Gson; every field is nullable and defaults to null.
 */
package com.norsalix.PixelFans.api

data class ArtistVo(
    val artistId: Int? = null,
    val artistName: String? = null,
    val artistAvatarUrl: String? = null,
    val userId: Int? = null,
    val allowedTypesList: List<String>? = null
)
