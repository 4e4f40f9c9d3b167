/*
 * Gives every item a null content type, so all items share one type.
 */
package com.norsalix.PixelFans.ui.screens

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
