/*
 * Shows one wishlist item and can turn an item into an asset. The screen starts with no item,
 * loads it by id in a coroutine and shows a spinner until the item is non-null. It then draws a
 * top bar with edit and delete actions, the detail content, and a delete confirmation dialog
 * driven by a local flag. createAssetFromWishlist links an asset to its wishlist item through a
 * prefixed local id: it updates the asset if one is found, otherwise it inserts a new one.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.dorvomex.assets.ld.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.WishlistItem
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel
import com.dorvomex.assets.ld.ui.viewmodel.WishlistViewModel
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate

/**
 * 心愿单详情屏幕
 *
 * @param wishlistId 心愿单项 ID
 * @param onBack 返回回调
 * @param onEdit 跳转编辑页回调
 * @param wishlistViewModel 心愿单 ViewModel
 * @param assetsViewModel 资产 ViewModel
 */
@Composable
fun WishlistDetailScreen(
    wishlistId: String,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
    wishlistViewModel: WishlistViewModel = viewModel(),
    assetsViewModel: AssetsViewModel = viewModel(),
    modifier: Modifier = Modifier
) {
    // The context and coroutine scope are passed down to the detail content, and the scope also
    // runs the deletion started from the dialog.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The scroll state is remembered here, so the content's scroll position survives
    // recomposition.
    val scrollState = rememberScrollState()

    // 获取心愿单项（异步）
    val wishlistItemState = remember { mutableStateOf<WishlistItem?>(null) }

    // 货币格式化
    val currencyFormat = remember {
        // Locale.CHINA formats prices with the yuan symbol, and remember builds the formatter only
        // once per composition.
        NumberFormat.getCurrencyInstance(Locale.CHINA)
    }

    // 删除确认对话框状态
    var showDeleteDialog by remember { mutableStateOf(false) }

    // 加载数据
    LaunchedEffect(wishlistId) {
        // The effect is keyed on wishlistId, so a new id loads again, and the result replaces the
        // held item; a null result leaves the spinner showing.
        wishlistItemState.value = wishlistViewModel.getWishlistItemById(wishlistId)
    }

    // 等待数据加载
    val item = wishlistItemState.value
    // This early return means the scaffold and the dialog are composed only once an item exists,
    // so the code below can use item without null checks.
    if (item == null) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("心愿单详情") },
                navigationIcon = {
                    WishlistNavigationIcon(onNavigateBack = onBack)
                },
                actions = {
                    WishlistActions(
                        onNavigateToEdit = onEdit,
                        wishlistItem = item,
                        onShowDeleteDialog = { showDeleteDialog = it }
                    )
                }
            )
        }
    ) { paddingValues ->
        WishlistDetailContent(
            modifier = modifier,
            scrollState = scrollState,
            item = item,
            scope = scope,
            wishlistViewModel = wishlistViewModel,
            assetsViewModel = assetsViewModel,
            context = context,
            wishlistId = wishlistId,
            currencyFormat = currencyFormat,
            wishlistItemState = wishlistItemState,
            paddingValues = paddingValues
        )
    }

    // 删除确认对话框
    if (showDeleteDialog) {
        // Dismissing the dialog and pressing cancel both just clear the flag.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("确认删除") },
            text = { Text("确定要删除「${item.name}」吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The deletion runs in the screen's scope and receives onBack; this
                            // handler does not clear showDeleteDialog itself.
                            deleteWishlistItem(wishlistViewModel, item, onBack)
                        }
                    }
                ) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("取消")
                }
            }
        )
    }
}

/**
 * 根据心愿单项创建资产，已存在关联资产时更新该资产
 *
 * @param wishlistItem 心愿单项
 * @param assetsViewModel 资产 ViewModel
 * @param context 上下文
 * @param achievedDate 达成日期
 */
internal suspend fun createAssetFromWishlist(
    wishlistItem: WishlistItem,
    assetsViewModel: AssetsViewModel,
    context: Context,
    achievedDate: LocalDate
) {
    // The prefix ties an asset to its wishlist item, for example localId "abc" becomes "wish:abc".
    val wishlistLocalId = "wish:${wishlistItem.localId}"
    // Only the current snapshot of allAssets is searched, so an asset missing from that snapshot
    // is not found, and a new one is inserted.
    val existingAsset = assetsViewModel.allAssets.value.find {
        it.localId == wishlistLocalId
    }

    if (existingAsset != null) {
        // copy keeps the existing id, createdAt and all other fields, and replaces only the fields
        // taken from the item; the achieved date becomes the purchase date, and null notes become
        // an empty string.
        val updatedAsset = existingAsset.copy(
            name = wishlistItem.name,
            price = wishlistItem.price,
            purchaseDate = achievedDate,
            updatedAt = Clock.System.now(),
            iconName = wishlistItem.imageName,
            note = wishlistItem.notes.orEmpty()
        )
        assetsViewModel.updateAsset(updatedAsset)
        // Returning here stops a second asset from being inserted for the same item.
        return
    }

    // A new asset gets a random UUID id, is active and not a favorite, has usage counting off with
    // a count of zero, and leaves all optional links and dates null.
    val asset = Asset(
        id = UUID.randomUUID().toString(),
        name = wishlistItem.name,
        price = wishlistItem.price,
        purchaseDate = achievedDate,
        createdAt = Clock.System.now(),
        updatedAt = Clock.System.now(),
        iconName = wishlistItem.imageName,
        isActive = true,
        retireDate = null,
        resalePrice = null,
        isFavorite = false,
        note = wishlistItem.notes.orEmpty(),
        dailyPrice = null,
        categoryId = null,
        cloudRecordId = null,
        localId = wishlistLocalId,
        isUsageCount = false,
        usageCount = 0,
        warrantyDate = null
    )

    assetsViewModel.insertAsset(asset)
}
