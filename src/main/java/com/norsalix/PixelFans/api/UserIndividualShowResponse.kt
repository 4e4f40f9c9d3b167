/*
 * Wraps UserIndividualShowData with code, msg and dateTime, each nullable.
 */
package com.norsalix.PixelFans.api

data class UserIndividualShowResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: UserIndividualShowData? = null,
    val dateTime: String? = null
)
