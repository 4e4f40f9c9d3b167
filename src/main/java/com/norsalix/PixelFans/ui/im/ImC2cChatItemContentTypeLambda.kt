/*
 * Turns an index into the content type of items[index] by calling the given function; an
 * out-of-range index throws.
 */
package com.norsalix.PixelFans.ui.im

internal class ImC2cChatItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
