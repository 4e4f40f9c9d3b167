package com.norsalix.PixelFans.ui.im

// Default content type for list items: every item maps to null.
internal object ImC2cChatItemNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(
        item: Any?,
    ): Nothing? = null
}
