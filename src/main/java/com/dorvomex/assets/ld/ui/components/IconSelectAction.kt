/*
 * Click handler that passes the given icon to onIconSelected and then calls onDismiss, in that
 * order.
 */
package com.dorvomex.assets.ld.ui.components

internal class IconSelectAction(
    private val onIconSelected: (String) -> Unit,
    private val icon: String,
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onIconSelected(icon)
        onDismiss()
    }
}
