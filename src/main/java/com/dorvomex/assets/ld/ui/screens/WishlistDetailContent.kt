/*
 * Shows the detail screen for one wishlist item as a scrolling column: a card with the item's
 * info, a card with its achievement state, then one full-width button whose action depends on
 * item.isAchieved. When the item is not achieved, the buy button launches a coroutine on the
 * caller's scope. That coroutine marks the item achieved with today's date, tries to create an
 * asset from it, then reloads the item by wishlistId into wishlistItemState. The undo button
 * unmarks the item and reloads it the same way. The function keeps no state of its own and writes
 * its result only through the MutableState it is given.
 */
package com.dorvomex.assets.ld.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvomex.assets.ld.data.model.WishlistItem
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel
import com.dorvomex.assets.ld.ui.viewmodel.WishlistViewModel
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 我的期望详情屏幕
 */
@Composable
fun WishlistDetailContent(
    paddingValues: PaddingValues,
    modifier: Modifier = Modifier,
    scrollState: ScrollState,
    item: WishlistItem,
    scope: CoroutineScope,
    wishlistViewModel: WishlistViewModel,
    assetsViewModel: AssetsViewModel,
    context: Context,
    wishlistId: String,
    currencyFormat: NumberFormat,
    wishlistItemState: MutableState<WishlistItem?>
) {
    // The scaffold's paddingValues are applied before verticalScroll, so those insets stay outside
    // the scrolling area. The 16.dp padding is applied after it, so it pads the scrolled content.
    // spacedBy puts a 16.dp gap between the two cards and the button.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(paddingValues)
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // 基本信息卡片
        Card(
            modifier = Modifier.fillMaxWidth(),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // Gets the caller's NumberFormat and Context, so amounts in this card use the format
            // the caller chose.
            WishlistInfoContent(item, context, currencyFormat)
        }
        
        // 达成信息卡片
        Card(
            modifier = Modifier.fillMaxWidth(),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // Only the item is passed here, so this card shows whatever achievement data the
            // current item holds and refreshes when the caller swaps in the reloaded item.
            WishlistAchievedContent(item)
        }
        
        // 操作按钮
        if (!item.isAchieved) {
            // 买入按钮
            Button(
                onClick = {
                                // 使用协程执行数据库操作
                                scope.launch {
                                    // The date is taken once, so the achievement mark and the new
                                    // asset both get the same day even if the work crosses
                                    // midnight.
                                    val currentDate = getToday()
                                    
                                    // 1. 标记为已达成
                                    wishlistViewModel.markAsAchieved(item, currentDate)
                                    
                                    // 2. 在资产管理页面创建资产（上传失败只记录日志，不结束应用）
                                    try {
                                        // Only asset creation is wrapped. If it throws, the item
                                        // stays marked achieved and the reload below still runs.
                                        // If markAsAchieved throws, the coroutine stops before
                                        // this point.
                                        createAssetFromWishlist(item, assetsViewModel, context, currentDate)
                                    } catch (e: Exception) {
                                        Log.e("WishlistDetailContent", "创建资产失败", e)
                                    }
                                    
                                    // 3. 更新当前详情中的数据项
                                    wishlistItemState.value = wishlistViewModel.getWishlistItemById(wishlistId)
                                }
                            },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
            ) {
                // The icon and text sit side by side inside the button's content row, with the
                // 8.dp spacer between them.
                Icon(
                    imageVector = Icons.Default.ShoppingCart,
                    contentDescription = "买入",
                    modifier = Modifier.size(24.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text("买入", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            // 已达成状态的按钮
                            Button(
                                onClick = {
                                    // 使用协程执行数据库操作
                                    scope.launch {
                                        // 1. 取消标记为已达成
                                        wishlistViewModel.unmarkAsAchieved(item)
                                        
                                        // 2. 更新当前详情中的数据项
                                        wishlistItemState.value = wishlistViewModel.getWishlistItemById(wishlistId)
                                    }
                                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
            ) {
                // The undo path only calls unmarkAsAchieved and then reloads. It makes no call on
                // assetsViewModel, so an asset created when the item was bought is left as it is.
                Icon(
                    imageVector = Icons.Default.Undo,
                    contentDescription = "取消标记",
                    modifier = Modifier.size(24.dp)
                )
                // Same 8.dp icon-to-label gap as the buy button, so both states lay out alike.
                Spacer(modifier = Modifier.width(8.dp))
                Text("取消标记", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
