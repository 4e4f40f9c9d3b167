/*
 * Turns a per-item content-type function into an index-based one by looking the item up in the
 * list; an index outside the list throws.
 */
package com.norsalix.PixelFans.ui.screens

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
