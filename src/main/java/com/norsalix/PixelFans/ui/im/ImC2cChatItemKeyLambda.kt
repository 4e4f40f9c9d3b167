/*
 * Turns an index into the key of items[index] by calling the given key function.
 */
package com.norsalix.PixelFans.ui.im

internal class ImC2cChatItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key.invoke(items[index])
}
