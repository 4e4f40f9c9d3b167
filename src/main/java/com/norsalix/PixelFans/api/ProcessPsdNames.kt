/*
 * Groups four required PSD name strings: fourname, someone, onename and twoname.
 */
package com.norsalix.PixelFans.api

data class ProcessPsdNames(
    val fourname: String,   // 第四张PSD名称
    val someone: String,    // PSD名称
    val onename: String,    // 第一张PSD名称
    val twoname: String     // 第二张PSD名称
)
