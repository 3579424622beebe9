/*
 * Looks up the item at a given index and returns its content type; an out-of-range index throws.
 */
package com.dorvomex.assets.ld.ui.screens

class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
