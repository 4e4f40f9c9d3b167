/*
 * Banner entry from the banner call; every field is nullable, so a missing JSON key stays null.
 */
package com.norsalix.PixelFans.api

data class BannerItem(
    val id: Int? = null,
    val sortOrder: Int? = null,
    val buyType: Int? = null,
    val productId: Int? = null,
    val coverUrl: String? = null,
    val status: Int? = null,
    val createTime: String? = null
)
