/*
 * Clears the publishing flag; publishCommunityPost calls it from its finally block on Main.
 */
package com.norsalix.PixelFans.ui.screens

fun resetPublishing(
    publishingState: androidx.compose.runtime.MutableState<Boolean>
) {
    publishingState.value = false
}
