/*
 * Turns a per-item key function into an index-based key lookup over the list; an index outside the
 * list throws.
 */
package com.norsalix.PixelFans.ui.screens

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(item)
    }
}
