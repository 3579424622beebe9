package com.dorvomex.assets.ld.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.ui.components.AssetIconImage
import java.text.NumberFormat

/**
 * 可选资产行：点击切换 asset.id 是否在选中集合中。
 */
@Composable
internal fun LazyItemScope.AssetSelectionItem(
    asset: Asset,
    currencyFormat: NumberFormat,
    context: Context,
    selectedAssetIds: MutableState<Set<String>>
) {
    val selected = asset.id in selectedAssetIds.value
    val toggle = {
        selectedAssetIds.value = if (selected) selectedAssetIds.value - asset.id else selectedAssetIds.value + asset.id
    }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = toggle).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = selected, onCheckedChange = { toggle() })
        AssetIconImage(asset.iconName, 32.dp)
        Text(asset.name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Text(currencyFormat.format(asset.price), style = MaterialTheme.typography.bodyMedium)
    }
}
