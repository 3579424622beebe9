/*
 * Looks up the item at a given index and returns the key that the wrapped function computes for
 * it.
 */
package com.dorvomex.assets.ld.ui.screens

class ItemKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
