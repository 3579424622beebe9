package com.dorvomex.assets.ld.ui.components

/**
 * Adapts a per-item span function to the grid's index-based form. items[it] throws if the index is
 * out of range.
 */
internal class IndexedItemSpan(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, String) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<String>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        it: Int
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[it])
}
