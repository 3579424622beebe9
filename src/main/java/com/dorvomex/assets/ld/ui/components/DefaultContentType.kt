package com.dorvomex.assets.ld.ui.components

/**
 * Returns null for every item, so all items share one content type.
 */
internal object DefaultContentType: kotlin.Function1<Any?, Nothing?> {
  override fun invoke(it: Any?): Nothing? = null
}
