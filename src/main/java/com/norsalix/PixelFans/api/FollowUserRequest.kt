/*
 * Carries the required id, as a string, of the user to follow.
 */
package com.norsalix.PixelFans.api

data class FollowUserRequest(
    val followedId: String
)
