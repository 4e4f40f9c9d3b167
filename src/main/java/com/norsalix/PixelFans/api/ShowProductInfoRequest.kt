/*
 * Product detail request that needs only productId; buyType here is the Int 2, not a String.
 */
package com.norsalix.PixelFans.api

data class ShowProductInfoRequest(
    val buyType: Int = 2,
    val productId: Int
)
