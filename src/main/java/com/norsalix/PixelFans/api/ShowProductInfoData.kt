/*
 * Groups artist, pricing, counter and preview-list values into one immutable value, with every
 * property nullable and defaulting to null so an instance can be built from any subset of fields,
 * or none.
 */
package com.norsalix.PixelFans.api

/**
 * Being a data class, it gets generated equals, hashCode, toString, copy and componentN over all
 * 34 properties; the price fields stay String and vipInfo stays Any?, so callers must convert or
 * type-check them.
 */
data class ShowProductInfoData(
    val id: Int? = null,
    val artistId: Int? = null,
    val artistName: String? = null,
    val artistAvatarUrl: String? = null,
    val artistAllowedTypes: List<String>? = null,
    val userId: Int? = null,
    val isFollower: Int? = null,
    val title: String? = null,
    val type: Int? = null,
    val buyType: Int? = null,
    val status: Int? = null,
    val giftProductPreviewVoList: List<ProductPreviewVo>? = null,
    val productPreviewVoList: List<ProductPreviewVo>? = null,
    val onePrice: String? = null,
    val fivePrice: String? = null,
    val price: String? = null,
    val preferential: String? = null,
    val concernCount: Int? = null,
    val eggprobability: String? = null,
    val tag: List<String>? = null,
    val collectd: Boolean? = null,
    val collectCount: Int? = null,
    val viewCount: Int? = null,
    val buyCount: Int? = null,
    val doubleVersion: Int? = null,
    val exclusive: Int? = null,
    val popularity: Int? = null,
    val isMe: Int? = null,
    val forwardCount: String? = null,
    val upTime: String? = null,
    val vipInfo: Any? = null,
    val purchasedList: List<Int>? = null,
    val text: String? = null,
    val coverUrl: String? = null
)
