/*
 * Builds a click handler that opens a warehouse work as a direct product, using its lowest-sorted
 * preview image as the picture.
 */
package com.norsalix.PixelFans.ui.screens

import com.norsalix.PixelFans.api.DirectProductItem
import com.norsalix.PixelFans.api.WarehousePreviewVo

internal class WarehouseProductClick(
    private val work: WarehousePreviewVo,
    private val onProductClickFromWarehouse: (DirectProductItem) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        // Images without a sort order rank last
        val first = work.previewUrls?.minByOrNull { it.sortOrder ?: Int.MAX_VALUE }
        // Null when previewUrls is null or empty; sort orders [2, null, 1] pick the entry with 1.
        val previewUrl = first?.productPreview
        onProductClickFromWarehouse.invoke(
            DirectProductItem(
                work.productId,
                null,
                work.title,
                previewUrl
            )
        )
    }
}
