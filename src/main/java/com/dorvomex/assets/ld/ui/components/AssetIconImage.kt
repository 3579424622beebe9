/*
 * Turns an icon name into a drawable resource by name lookup and draws it, or a "?" placeholder
 * when the lookup finds nothing.
 */
package com.dorvomex.assets.ld.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 按名称查找并显示图标，与 AssetCard 相同：找不到资源时显示 "?"。
 */
@Composable
internal fun AssetIconImage(iconName: String, size: Dp = 40.dp) {
    val context = LocalContext.current
    // Remembered per iconName, so the name lookup runs again only when the name changes;
    // getIdentifier returns 0 when nothing matches.
    val iconDrawableId = remember(iconName) {
        context.resources.getIdentifier(iconName, "drawable", context.packageName)
    }
    if (iconDrawableId != 0) {
        // Fit keeps the whole drawable inside the square of the given size.
        Image(
            painter = painterResource(id = iconDrawableId),
            contentDescription = iconName,
            modifier = Modifier.size(size),
            contentScale = ContentScale.Fit
        )
    } else {
        Text("?")
    }
}
