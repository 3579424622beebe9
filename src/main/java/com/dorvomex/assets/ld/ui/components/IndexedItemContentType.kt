/*
 * Turns a per-item content-type function into an index-based one through items[index].
 */
package com.dorvomex.assets.ld.ui.components

internal class IndexedItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
