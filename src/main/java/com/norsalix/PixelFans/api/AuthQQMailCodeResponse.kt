/*
 * Reply to the mailbox binding call; the untyped data field arrives as Gson maps, lists or
 * primitives.
 */
package com.norsalix.PixelFans.api

data class AuthQQMailCodeResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: Any? = null,
    val dateTime: String? = null
)
