/*
 * Holds one community post's data: author details, view, like, comment and forward counters, file
 * strings, tags and allowed type codes.
 */
package com.norsalix.PixelFans.api

/**
 * Every field is nullable and defaults to null, so an absent value stays null and callers must
 * null-check each field before use.
 */
data class CommunityPostDto(
    val id: Int? = null,
    val userId: Int? = null,
    val content: String? = null,
    val fileType: Int? = null,
    val status: Int? = null,
    val isTop: Boolean? = null,
    val viewCount: Int? = null,
    val likeCount: Int? = null,
    val commentCount: Int? = null,
    val forwardCount: Int? = null,
    val territory: String? = null,
    val aite: String? = null,
    val uptime: String? = null,
    val createTime: String? = null,
    val updateTime: String? = null,
    val productId: Int? = null,
    val userName: String? = null,
    val fileList: List<String>? = null,
    val avatarUrl: String? = null,
    val liked: Boolean? = null,
    val tagList: List<String>? = null, // Tags
    val concernStatus: Int? = null,
    val role: Int? = null,
    val allowedTypesList: List<Int>? = null
)
