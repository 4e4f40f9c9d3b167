/*
 * Content-type lookup that returns null for every index.
 */
package com.norsalix.PixelFans.ui.screens

internal class MeTabItemContentType(private val items: List<Any>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
