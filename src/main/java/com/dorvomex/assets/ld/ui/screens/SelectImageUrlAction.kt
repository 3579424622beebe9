/*
 * Each invocation writes the fixed image URL into the shared mutable state, replacing any earlier
 * value.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectImageUrlAction(
    private val imageUrl: String,
    private val selectedImageUrl: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        selectedImageUrl.value = imageUrl
    }
}
