package com.dorvomex.assets.ld.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.data.AppDatabaseModule
import com.dorvomex.assets.ld.data.AssetIcons
import com.dorvomex.assets.ld.data.model.ExtraCost
import com.dorvomex.assets.ld.ui.components.AssetIconImage
import com.dorvomex.assets.ld.ui.components.DatePickerDialog
import com.dorvomex.assets.ld.ui.components.IconPickerDialog
import com.dorvomex.assets.ld.ui.components.formatAmount
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.datetime.LocalDate

/**
 * 保存用的协程作用域。保存开始前页面已经返回，所以它不能随页面或其 ViewModel 一起取消。
 */
private val assetSaveScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * 添加/编辑资产。assetId 为 null 或空串时是添加，否则加载该资产并保存为更新。
 */
@Composable
fun AddAssetScreen(
    onBack: () -> Unit,
    assetId: String? = null,
    viewModel: AssetsViewModel = viewModel()
) {
    val context = LocalContext.current
    val isEditMode = !assetId.isNullOrEmpty()
    // 与 AppNavigation 共用 Activity 级的 AuthViewModel，会员状态随 currentUser 更新
    val authViewModel: AuthViewModel = viewModel(viewModelStoreOwner = context as ComponentActivity)
    val currentUser by authViewModel.currentUser.collectAsState()
    val isMemberActive = remember(currentUser) { authViewModel.isMemberActive() }
    val allAssets by viewModel.allAssets.collectAsState()
    val categoryRepository = remember { AppDatabaseModule.getCategoryRepository(context) }
    val categories by remember { categoryRepository.getAllCategories() }.collectAsState(initial = emptyList())

    val nameState = remember { mutableStateOf("") }
    val nameErrorState = remember { mutableStateOf<String?>(null) }
    val priceState = remember { mutableStateOf("") }
    val priceErrorState = remember { mutableStateOf<String?>(null) }
    val showMembershipLimitDialogState = remember { mutableStateOf(false) }
    val purchaseDateState = remember { mutableStateOf(getToday()) }
    val iconNameState = remember { mutableStateOf(AssetIcons.getDefaultIcon()) }
    val isActiveState = remember { mutableStateOf(true) }
    val retireDateState = remember { mutableStateOf<LocalDate?>(null) }
    val resalePriceState = remember { mutableStateOf("") }
    val noteState = remember { mutableStateOf("") }
    val hasDailyPriceState = remember { mutableStateOf(false) }
    val dailyPriceState = remember { mutableStateOf("") }
    val selectedCategoryIdState = remember { mutableStateOf<String?>(null) }
    val isUsageCountState = remember { mutableStateOf(false) }
    val usageCountState = remember { mutableStateOf(0) }
    val hasWarrantyState = remember { mutableStateOf(false) }
    val warrantyDateState = remember { mutableStateOf<LocalDate?>(null) }
    val extraCostsState = remember { mutableStateOf<List<ExtraCost>>(emptyList()) }
    val assetImageUrisState = remember { mutableStateOf<List<String>>(emptyList()) }
    val assetImageUriState = remember { mutableStateOf<String?>(null) }

    val showDatePickerState = remember { mutableStateOf(false) }
    val showWarrantyDatePickerState = remember { mutableStateOf(false) }
    val showIconPickerState = remember { mutableStateOf(false) }

    // 编辑模式：载入资产及其附加费用
    LaunchedEffect(assetId) {
        if (!isEditMode) return@LaunchedEffect
        val asset = viewModel.getAssetById(assetId!!) ?: return@LaunchedEffect
        nameState.value = asset.name
        priceState.value = asset.price.toString()
        purchaseDateState.value = asset.purchaseDate
        iconNameState.value = asset.iconName
        isActiveState.value = asset.isActive
        retireDateState.value = asset.retireDate
        resalePriceState.value = asset.resalePrice?.toString() ?: ""
        noteState.value = asset.note
        hasDailyPriceState.value = asset.dailyPrice != null
        dailyPriceState.value = asset.dailyPrice?.toString() ?: ""
        selectedCategoryIdState.value = asset.categoryId
        isUsageCountState.value = asset.isUsageCount
        usageCountState.value = asset.usageCount
        hasWarrantyState.value = asset.warrantyDate != null
        warrantyDateState.value = asset.warrantyDate
        extraCostsState.value = viewModel.getExtraCostsSync(asset.id)
    }

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        assetImageUrisState.value = assetImageUrisState.value + uris.map { it.toString() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isEditMode) "编辑资产" else "添加资产") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                    }
                }
            )
        },
        bottomBar = {
            AddAssetScreenSurface(
                isEditMode = isEditMode,
                isMemberActive = isMemberActive,
                assetCount = allAssets.size,
                onNavigateBack = onBack,
                backgroundScope = assetSaveScope,
                assetId = assetId,
                viewModel = viewModel,
                context = context.applicationContext,
                nameState = nameState,
                nameErrorState = nameErrorState,
                priceState = priceState,
                priceErrorState = priceErrorState,
                showMembershipLimitDialogState = showMembershipLimitDialogState,
                purchaseDateState = purchaseDateState,
                iconNameState = iconNameState,
                isActiveState = isActiveState,
                retireDateState = retireDateState,
                resalePriceState = resalePriceState,
                noteState = noteState,
                hasDailyPriceState = hasDailyPriceState,
                dailyPriceState = dailyPriceState,
                selectedCategoryIdState = selectedCategoryIdState,
                isUsageCountState = isUsageCountState,
                usageCountState = usageCountState,
                hasWarrantyState = hasWarrantyState,
                warrantyDateState = warrantyDateState,
                extraCostsState = extraCostsState,
                assetImageUrisState = assetImageUrisState,
                assetImageUriState = assetImageUriState
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 图标
            Card(modifier = Modifier.fillMaxWidth().clickable { showIconPickerState.value = true }) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AssetIconImage(iconNameState.value, 48.dp)
                    Text("选择图标")
                }
            }

            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("资产名称") },
                isError = nameErrorState.value != null,
                supportingText = nameErrorState.value?.let { { Text(it) } },
                singleLine = true
            )
            OutlinedTextField(
                value = priceState.value,
                onValueChange = { priceState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("购买价格") },
                isError = priceErrorState.value != null,
                supportingText = priceErrorState.value?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )

            FormRow("购买日期：${formatDate(purchaseDateState.value)}") {
                AddAssetScreenDatePickerButton(showDatePickerState)
            }

            // 分类
            Text("分类", style = MaterialTheme.typography.titleSmall)
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FilterChip(
                    selected = selectedCategoryIdState.value.isNullOrEmpty(),
                    onClick = { selectedCategoryIdState.value = null },
                    label = { Text("未分类") }
                )
                categories.forEach { category ->
                    val id = category.assetCategoryId()
                    FilterChip(
                        selected = selectedCategoryIdState.value == id,
                        onClick = { selectedCategoryIdState.value = id },
                        label = { Text(category.name) }
                    )
                }
            }

            FormSwitch("按使用次数计算", isUsageCountState)
            if (isUsageCountState.value) {
                OutlinedTextField(
                    value = usageCountState.value.toString(),
                    onValueChange = { text -> text.toIntOrNull()?.let { usageCountState.value = it } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("使用次数") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
            FormSwitch("设置日均目标", hasDailyPriceState)
            if (hasDailyPriceState.value) {
                OutlinedTextField(
                    value = dailyPriceState.value,
                    onValueChange = { dailyPriceState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("日均目标") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
            }
            FormSwitch("保修", hasWarrantyState)
            if (hasWarrantyState.value) {
                FormRow("保修至：${warrantyDateState.value?.let { formatDate(it) } ?: "未设置"}") {
                    AddAssetScreenWarrantyDatePickerButton(showWarrantyDatePickerState)
                }
            }

            OutlinedTextField(
                value = noteState.value,
                onValueChange = { noteState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("备注") }
            )

            ExtraCostsEditor(extraCostsState, assetId.orEmpty())

            // 图片
            FormRow("图片：已选择 ${assetImageUrisState.value.size} 张") {
                OutlinedButton(onClick = { imagePicker.launch("image/*") }) { Text("添加图片") }
            }
        }
    }

    if (showDatePickerState.value) {
        DatePickerDialog(
            initialDate = purchaseDateState.value,
            onDateSelected = { purchaseDateState.value = it },
            onDismiss = { showDatePickerState.value = false }
        )
    }
    if (showWarrantyDatePickerState.value) {
        DatePickerDialog(
            initialDate = warrantyDateState.value ?: getToday(),
            onDateSelected = { warrantyDateState.value = it },
            onDismiss = { showWarrantyDatePickerState.value = false }
        )
    }
    if (showIconPickerState.value) {
        IconPickerDialog(
            onIconSelected = { iconNameState.value = it },
            onDismiss = { showIconPickerState.value = false }
        )
    }
    if (showMembershipLimitDialogState.value) {
        AlertDialog(
            onDismissRequest = { showMembershipLimitDialogState.value = false },
            confirmButton = {
                TextButton(onClick = { showMembershipLimitDialogState.value = false }) { Text("我知道了") }
            },
            title = { Text("会员限制") },
            text = { Text("免费用户最多添加10个资产，开通会员后可添加更多资产。") }
        )
    }
}

@Composable
private fun FormRow(label: String, action: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        action()
    }
}

@Composable
private fun FormSwitch(label: String, checked: MutableState<Boolean>) {
    FormRow(label) {
        Switch(checked = checked.value, onCheckedChange = { checked.value = it })
    }
}

/**
 * 附加费用：列出表单中的费用并可删除，按名称和金额添加一条。保存时由 saveAsset 写入。
 */
@Composable
private fun ExtraCostsEditor(extraCostsState: MutableState<List<ExtraCost>>, assetId: String) {
    val costName = remember { mutableStateOf("") }
    val costAmount = remember { mutableStateOf("") }
    Text("附加费用", style = MaterialTheme.typography.titleSmall)
    extraCostsState.value.forEach { cost ->
        FormRow("${cost.name}：${formatAmount(cost.amount)}") {
            IconButton(onClick = { extraCostsState.value = extraCostsState.value - cost }) {
                Icon(Icons.Default.Delete, "删除费用")
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            value = costName.value,
            onValueChange = { costName.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("费用名称") },
            singleLine = true
        )
        OutlinedTextField(
            value = costAmount.value,
            onValueChange = { costAmount.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("费用金额") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )
    }
    TextButton(
        onClick = {
            val amount = costAmount.value.toDoubleOrNull()
            if (costName.value.isNotBlank() && amount != null) {
                extraCostsState.value = extraCostsState.value + ExtraCost(
                    id = UUID.randomUUID().toString(),
                    assetId = assetId,
                    name = costName.value,
                    amount = amount,
                    date = getToday()
                )
                costName.value = ""
                costAmount.value = ""
            }
        }
    ) { Text("添加费用") }
}
