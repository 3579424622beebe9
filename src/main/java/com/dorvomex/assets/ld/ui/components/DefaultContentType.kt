package com.dorvomex.assets.ld.ui.components

/**
 * Returns null for every item, so no item gets a content type.
 */
internal object DefaultContentType: (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
