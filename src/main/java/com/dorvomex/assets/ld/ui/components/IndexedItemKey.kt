/*
 * Turns a per-item key function into an index-based one through items[index].
 */
package com.dorvomex.assets.ld.ui.components

internal class IndexedItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
