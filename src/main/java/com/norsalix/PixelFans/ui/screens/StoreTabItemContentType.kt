package com.norsalix.PixelFans.ui.screens

    class StoreTabItemContentType(
        private val items: List<Any>
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            // The item is still read, so an invalid index fails here.
            items[index]
            // Every item gets the same null content type, so none are told apart.
            return null
        }
    }
