/*
 * Bundles a required phone and captcha with three nullable strings that have no defaults.
 */
package com.norsalix.PixelFans.api

data class VerifyUserRequest(
    val phone : String,
    val captcha: String,
    val unionId: String?,
    val wxToken: String?,
    val openId: String?,
)
