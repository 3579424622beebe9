/*
 * Serves as a function that ignores its argument and always returns null.
 */
package com.dorvomex.assets.ld.ui.screens

object DefaultItemKey : Function1<Any, Any?> {
    override fun invoke(it: Any): Any? = null
}
