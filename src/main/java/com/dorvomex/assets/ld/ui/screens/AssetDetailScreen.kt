/*
 * Shows one asset's details in a scrolling column of cards. The asset is looked up in the view
 * model's collected list by either its local ID or its cloud record ID, and a spinner is drawn
 * until it appears. Extra costs come from a per-asset flow, and images are fetched from the server
 * API once per cloud record ID; both feed the cost figures and the cards. Delete and retire each
 * go through a confirmation dialog that calls the view model on the composition's coroutine scope.
 * Tapping an image opens a full-screen viewer. getToday and formatDate supply the current local
 * date and its year/month/day text.
 */
package com.dorvomex.assets.ld.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dorvomex.assets.ld.data.api.ApiModule
import com.dorvomex.assets.ld.data.api.model.ServerAssetImage
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import java.text.NumberFormat
import java.util.Locale

/**
 * assetId may be either the local ID or the cloud record ID, but onEditAsset always receives the
 * local ID of the matched asset. onBack is also called after a successful delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssetDetailScreen(
    assetId: String,
    onBack: () -> Unit,
    onEditAsset: (String) -> Unit,
    viewModel: AssetsViewModel = viewModel()
) {
    // Jobs launched from the delete and retire dialogs run in this scope, so they are cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    val scrollState = rememberScrollState()

    // 从所有资产中找到对应资产（支持本地 ID 或云端 recordId 查找）
    val allAssets by viewModel.allAssets.collectAsState()
    // Matching on either field lets callers pass whichever ID they hold. If one asset's
    // cloudRecordId equals another asset's id, the first match in list order wins.
    val asset = allAssets.find { it.id == assetId || it.cloudRecordId == assetId }
    
    // 获取额外费用（使用本地 ID）
    val extraCostsState = remember(asset?.id) {
        if (asset != null) {
            viewModel.getExtraCostsForAsset(asset.id)
        } else {
            flowOf(emptyList())
        }
    }.collectAsState(initial = emptyList())
    val extraCosts by extraCostsState

    // 图片状态管理
    var assetImages by remember { mutableStateOf<List<ServerAssetImage>>(emptyList()) }
    var isLoadingImages by remember { mutableStateOf(false) }
    var selectedImageUrl by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // 加载资产图片
    LaunchedEffect(asset?.cloudRecordId) {
        val serverId = asset?.cloudRecordId?.toIntOrNull()
        if (serverId != null) {
            isLoadingImages = true
            try {
                val api = ApiModule.createAssetsApi(context)
                val response = api.getAssetImages(serverId)
                if (response.success) {
                    // Sorting by id keeps the gallery order stable whatever order the server
                    // returns the images in.
                    assetImages = response.images.sortedBy { it.id } 
                } else {
                    Log.w("AssetDetailScreen", "获取资产图片失败")
                    assetImages = emptyList()
                }
            } catch (e: Exception) {
                Log.e("AssetDetailScreen", "获取资产图片异常", e)
                assetImages = emptyList()
            } finally {
                // The loading flag is cleared on every exit path: success, an unsuccessful
                // response, or a thrown exception.
                isLoadingImages = false
            }
        } else {
            // 没有可用的云端整数 ID，不加载图片
            assetImages = emptyList()
        }
    }
    
    // Remembered so one formatter serves every recomposition. Locale.CHINA gives yuan currency
    // formatting.
    val currencyFormat = remember {
        NumberFormat.getCurrencyInstance(Locale.CHINA)
    }
    
    var showDeleteDialog by remember { mutableStateOf(false) }

    var showRetireDialog by remember { mutableStateOf(false) }
    var retireResalePrice by remember { mutableStateOf("") }

    // 资产尚未加载时显示加载指示
    if (asset == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    
    // The date is captured once and reused on later recompositions. Usage days, daily cost and the
    // retire date therefore stay on the day the asset was first shown here.
    val today = remember { getToday() }
    // Total price and daily cost include the extra costs; usage days depend only on the asset and
    // today.
    val totalPrice = asset.getTotalPrice(extraCosts)
    val dailyCost = asset.getDailyCost(extraCosts, today)
    val usageDays = asset.getUsageDays(today)
    
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "返回")
                    }
                },
                actions = {
                    IconButton(onClick = { onEditAsset(asset.id) }) {
                        Icon(Icons.Default.Edit, "编辑")
                    }
                    IconButton(onClick = { showDeleteDialog = true }) {
                        Icon(Icons.Default.Delete, "删除")
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 基本信息卡片
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                AssetBasicInfo(
                    asset = asset,
                    usageDays = usageDays,
                    scope = scope,
                    viewModel = viewModel,
                    onRetire = { showRetireDialog = true }
                )
            }
            
            // 价格信息卡片
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                AssetPriceInfo(
                    asset = asset,
                    currencyFormat = currencyFormat
                )
            }
            
            // 使用信息卡片（仅使用次数计价）
            if (asset.isUsageCount) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    AssetDetailCardContent(
                        asset = asset,
                        currencyFormat = currencyFormat,
                        extraCosts = extraCostsState,
                        scope = scope,
                        viewModel = viewModel
                    )
                }
            }
            
            // 每日成本信息卡片
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                AssetDailyInfo(
                    currencyFormat = currencyFormat,
                    dailyCost = dailyCost,
                    totalPrice = totalPrice
                )
            }
            
            // 模拟折旧卡片
            if (asset.dailyPrice != null && asset.dailyPrice!! > 0.0) {
                val expectedDays = (totalPrice / asset.dailyPrice!!).toInt()
                val expectedUses = if (asset.isUsageCount) {
                    (totalPrice / asset.dailyPrice!!).toInt()
                } else {
                    0
                }
                // Progress stays 0 when the target truncates to 0, for example when totalPrice is
                // below dailyPrice. It is capped at 100 otherwise.
                var progress = 0.0
                if (asset.isUsageCount) {
                    if (expectedUses > 0) {
                        progress = (asset.usageCount.toDouble() / expectedUses * 100).coerceAtMost(100.0)
                    }
                } else if (expectedDays > 0) {
                    progress = (usageDays.toDouble() / expectedDays * 100).coerceAtMost(100.0)
                }
                // 折旧完成时的日期，未完成时为 null
                val completionDate = if (progress >= 100.0) {
                    if (asset.isUsageCount) {
                        asset.purchaseDate
                    } else {
                        try {
                            LocalDate.fromEpochDays(asset.purchaseDate.toEpochDays() + expectedDays)
                        } catch (e: Exception) {
                            asset.purchaseDate
                        }
                    }
                } else {
                    null
                }
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    // The same content composable is called here with progress and target
                    // arguments instead of the extra-cost state, scope and view model.
                    AssetDetailCardContent(
                        asset = asset,
                        currencyFormat = currencyFormat,
                        progress = progress,
                        completionDate = completionDate,
                        usageDays = usageDays,
                        targetCount = expectedUses,
                        targetDays = expectedDays
                    )
                }
            }
            
            // 图片展示卡片
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                // Setting selectedImageUrl is enough to open the viewer composed at the end of
                // this function.
                AssetImagesSection(
                    images = assetImages,
                    isLoading = isLoadingImages,
                    onImageClick = { url ->
                        selectedImageUrl = url
                    }
                )
            }

            // 额外费用卡片
            if (extraCosts.isNotEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    // with() makes the constructed object the receiver, so Content() is resolved
                    // against it.
                    with(ExtraCostsColumnContent(currencyFormat, extraCostsState, scope, viewModel)) { Content() }
                }
            }
            
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                AssetActions(
                    asset = asset
                )
            }
        }
    }

    // These remembered values survive recompositions, so an error stays visible until the dialog
    // is dismissed.
    var deleteError by remember { mutableStateOf<String?>(null) }
    var isDeleting by remember { mutableStateOf(false) }
    
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { 
                showDeleteDialog = false
                deleteError = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // onBack runs only if deleteAsset returns without throwing. On
                            // failure, the dialog stays open showing the message, and isDeleting
                            // disables both buttons while the call is in flight.
                            isDeleting = true
                            try {
                                viewModel.deleteAsset(asset)
                                onBack()
                            } catch (e: Exception) {
                                // If the exception has no message, deleteError is null and no
                                // error text appears.
                                deleteError = e.message
                            } finally {
                                isDeleting = false
                            }
                        }
                    },
                    enabled = !isDeleting
                ) {
                    Text(if (isDeleting) "删除中…" else "确定")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { 
                        showDeleteDialog = false
                        deleteError = null
                    },
                    enabled = !isDeleting
                ) {
                    Text("取消")
                }
            },
            title = { Text("删除资产") },
            text = {
                Column(verticalArrangement = Arrangement.Top) {
                    Text("确定要删除「${asset.name}」吗？此操作无法撤销。")
                    deleteError?.let { errorMsg ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = errorMsg,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        )
    }

    if (showRetireDialog) {
        AlertDialog(
            onDismissRequest = { showRetireDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The dialog closes only after retireAsset returns; a failed upload is
                            // logged.
                            try {
                                // The resale price is passed exactly as typed; this screen does no
                                // parsing. The field is not cleared when the dialog closes, so
                                // reopening it shows the last entry.
                                viewModel.retireAsset(asset, today, retireResalePrice)
                            } catch (e: Exception) {
                                Log.e("AssetDetailScreen", "退役资产失败", e)
                            }
                            showRetireDialog = false
                        }
                    }
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showRetireDialog = false }) {
                    Text("取消")
                }
            },
            title = { Text("退役资产") },
            text = {
                Column(verticalArrangement = Arrangement.Top) {
                    Text("确定要退役「${asset.name}」吗？")
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = retireResalePrice,
                        onValueChange = { retireResalePrice = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("转卖价格") },
                        singleLine = true
                    )
                }
            }
        )
    }
    
    // 图片查看 Dialog
    selectedImageUrl?.let { imageUrl ->
        ImageViewerDialog(
            imageUrl = imageUrl,
            onDismiss = { selectedImageUrl = null }
        )
    }
}

/**
 * Both the close button and a tap on the image call onDismiss. The image is scaled to fit within
 * 95% of the width and 90% of the height, keeping its aspect ratio, over a nearly opaque black
 * backdrop.
 */
@Composable
fun ImageViewerDialog(
    imageUrl: String,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.95f)),
            contentAlignment = Alignment.Center
        ) {
            // 关闭按钮
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
            ) {
                Icon(Icons.Default.Close, "关闭", tint = Color.White)
            }
            
            // 图片
            AsyncImage(
                model = imageUrl,
                contentDescription = "查看图片",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth(0.95f)
                    .fillMaxHeight(0.9f)
                    .clickable { onDismiss() }
            )
        }
    }
}

/**
 * Converts the current instant to a date in the device's default zone. If kotlinx-datetime cannot
 * resolve that zone ID, UTC is used, which can give a different date near midnight.
 */
internal fun getToday(): LocalDate {
    val now = Clock.System.now()
    val tz = try {
        TimeZone.of(java.util.TimeZone.getDefault().id)
    } catch (e: Exception) {
        TimeZone.UTC
    }
    return now.toLocalDateTime(tz).date
}

/**
 * Builds year, month and day with Chinese unit characters and no zero padding, so month 3, day 5
 * prints as 3月5日.
 */
fun formatDate(date: LocalDate): String {
    return "${date.year}年${date.monthNumber}月${date.dayOfMonth}日"
}
