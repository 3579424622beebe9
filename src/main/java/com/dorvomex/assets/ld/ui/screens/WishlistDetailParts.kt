/*
 * Supplies the top-bar controls and the body blocks of the wishlist detail page, each taking the
 * WishlistItem and callbacks from the hosting screen. The action buttons only raise callbacks:
 * edit passes an id outward, and delete only asks the host to show its dialog. The actual removal
 * goes through deleteWishlistItem, which the host calls from a coroutine and which navigates back
 * only if the view model call completes. The content blocks are ColumnScope extensions, and they
 * format dates with formatDate.
 */
package com.dorvomex.assets.ld.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.model.WishlistItem
import com.dorvomex.assets.ld.ui.viewmodel.WishlistViewModel
import java.text.NumberFormat

/**
 * 心愿单详情 - 返回按钮
 */
@Composable
internal fun WishlistNavigationIcon(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

/**
 * 心愿单详情 - 编辑与删除按钮
 */
@Composable
internal fun RowScope.WishlistActions(
    onNavigateToEdit: (String) -> Unit,
    wishlistItem: WishlistItem,
    onShowDeleteDialog: (Boolean) -> Unit
) {
    // Passes the cloud record id when the item has one and the local id otherwise, so the edit
    // route receives whichever is present.
    IconButton(onClick = { onNavigateToEdit(wishlistItem.cloudRecordId ?: wishlistItem.id) }) {
        Icon(Icons.Default.Edit, contentDescription = "编辑")
    }
    // Only raises the dialog flag; nothing is deleted here.
    IconButton(onClick = { onShowDeleteDialog(true) }) {
        Icon(Icons.Default.Delete, contentDescription = "删除")
    }
}

/**
 * 删除心愿单项并返回
 */
internal suspend fun deleteWishlistItem(
    wishlistViewModel: WishlistViewModel,
    item: WishlistItem,
    onNavigateBack: () -> Unit
) {
    // If deleteWishlistItem throws, onNavigateBack is skipped. The error is logged and swallowed,
    // so the page stays open and the caller is not told.
    try {
        wishlistViewModel.deleteWishlistItem(item)
        onNavigateBack()
    } catch (e: Exception) {
        Log.e("WishlistDetailScreen", "删除心愿失败", e)
    }
}

/**
 * 心愿单详情 - 基本信息（图标、名称、价格、添加时间、备注、链接）
 */
@Composable
internal fun ColumnScope.WishlistInfoContent(
    item: WishlistItem,
    context: Context,
    currencyFormat: NumberFormat
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Icons are looked up by name, as AssetCard does; an unknown name shows no image.
            val iconResId = context.resources.getIdentifier(item.imageName, "drawable", context.packageName)
            // getIdentifier returns 0 when no drawable has that name, and painterResource would
            // throw on 0.
            if (iconResId != 0) {
                Image(
                    painter = painterResource(id = iconResId),
                    contentDescription = item.name,
                    modifier = Modifier.size(48.dp)
                )
            }
            Text(item.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
        // The currency symbol and grouping come from the NumberFormat the caller passes in.
        Text("价格：${currencyFormat.format(item.price)}", style = MaterialTheme.typography.bodyLarge)
        Text("添加时间：${formatDate(item.addedDate)}", style = MaterialTheme.typography.bodyMedium)
        // Null, empty and whitespace-only notes are all skipped; the link below follows the same
        // rule.
        item.notes?.takeIf { it.isNotBlank() }?.let {
            Text("备注：$it", style = MaterialTheme.typography.bodyMedium)
        }
        item.link?.takeIf { it.isNotBlank() }?.let {
            Text("链接：$it", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * 心愿单详情 - 达成信息
 */
@Composable
internal fun ColumnScope.WishlistAchievedContent(item: WishlistItem) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            if (item.isAchieved) "已实现" else "未实现",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // Shown whenever a date is present, independent of isAchieved, so an item marked not
        // achieved that still has a date shows it.
        item.achievedDate?.let {
            Text("实现时间：${formatDate(it)}", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
