/*
 * Builds a lazy-list key by passing the index and its item to the given key function.
 */
package com.norsalix.PixelFans.ui.screens

internal class MeTabItemKey(private val key: (index: Int, item: Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items.get(index))
}
