/*
 * Product detail reply wrapping ShowProductInfoData; every field is nullable with a null default.
 */
package com.norsalix.PixelFans.api

data class ShowProductInfoResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: ShowProductInfoData? = null,
    val dateTime: String? = null
)
