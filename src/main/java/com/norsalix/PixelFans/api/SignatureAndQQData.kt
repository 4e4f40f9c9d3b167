/*
 * Holds a user's signature variants and QQ value, each nullable and defaulting to null.
 */
package com.norsalix.PixelFans.api

data class SignatureAndQQData(
    val userId: Int? = null,
    val singleSignature: String? = null,
    val pairSignature: String? = null,
    val fourSignature: String? = null,
    val enSignature: String? = null,
    val qq: String? = null
)
