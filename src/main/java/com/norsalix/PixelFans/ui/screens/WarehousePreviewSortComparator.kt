/*
 * Orders preview images by ascending sortOrder and puts images without one at the end.
 */
package com.norsalix.PixelFans.ui.screens

import com.norsalix.PixelFans.api.WarehousePreviewImage

internal class WarehousePreviewSortComparator :
    Comparator<WarehousePreviewImage> {
    /**
     * For example, sort orders 3, null and 1 come out as 1, 3, null.
     */
    override fun compare(a: WarehousePreviewImage, b: WarehousePreviewImage): Int =
        compareValues(a.sortOrder ?: Int.MAX_VALUE, b.sortOrder ?: Int.MAX_VALUE)
}
