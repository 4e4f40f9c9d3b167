/*
 * Holds a user's id, concernStatus and introduction, each nullable and defaulting to null.
 */
package com.norsalix.PixelFans.api

data class UserIndividualShowData(
    val id: Int? = null,
    val concernStatus: Int? = null,
    val introduction: String? = null
)
