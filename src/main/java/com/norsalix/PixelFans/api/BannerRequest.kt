/*
 * Request body holding a single buy type, which defaults to 1.
 */
package com.norsalix.PixelFans.api

data class BannerRequest(val buyType: Int = 1)
