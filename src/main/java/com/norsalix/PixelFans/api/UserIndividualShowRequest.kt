/*
 * Carries the required targetUserId as a String, with no default.
 */
package com.norsalix.PixelFans.api

data class UserIndividualShowRequest(
    val targetUserId: String
)
