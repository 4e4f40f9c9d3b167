/*
 * Carries four non-null signature strings; none has a default, so each must be given.
 */
package com.norsalix.PixelFans.api

data class UpdateSignatureRequest(
    val singleSignature: String,
    val pairSignature: String,
    val en_signature: String,
    val fourSignature: String
)
