/*
 * Runs category management as two modes of one composable, switched by showAddDialog. One mode is
 * the category list with a top bar; the other is a full-screen editor for adding or editing a
 * category and choosing which assets belong to it. The mode flag, the form fields and the asset
 * selection are remembered here and handed down as MutableState holders, so the list rows, the
 * editor and saveCategory all read and write the same values. Categories stream from the
 * repository and assets from AssetsViewModel, and saving runs in the screen's coroutine scope.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.data.AppDatabaseModule
import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.ui.components.IconPickerDialog
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale

/**
 * 分类管理：分类列表（编辑、删除），以及添加/编辑分类的全屏编辑页（名称、图标、关联资产）。
 */
@Composable
fun CategoryManagementScreen(
    onBack: () -> Unit,
    assetsViewModel: AssetsViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val categoryRepository = remember { AppDatabaseModule.getCategoryRepository(context) }
    // The flow is created inside remember so recomposition keeps collecting the same flow; the
    // list reads as empty until its first emission.
    val categories = remember { categoryRepository.getAllCategories() }.collectAsState(initial = emptyList())
    val allAssets = assetsViewModel.allAssets.collectAsState()

    val categoryName = remember { mutableStateOf("") }
    val selectedIcon = remember { mutableStateOf("icon_01") }
    val editingCategory = remember { mutableStateOf<Category?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    val selectedAssetIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showIconPicker = remember { mutableStateOf(false) }
    // Starts on 未分类, so the editor first lists only assets with no category.
    val assetFilter = remember { mutableStateOf("未分类") }
    val currencyFormat = remember { NumberFormat.getCurrencyInstance(Locale.CHINA) }

    // 打开编辑页时，编辑中的分类预先选中已属于它的资产；添加时从空选择开始
    LaunchedEffect(showAddDialog.value) {
        // Matching accepts any of the category's three ids, so an asset whose categoryId holds the
        // cloudRecordId also counts. allAssets is read once when the flag changes, and later asset
        // updates do not redo the selection.
        val editing = editingCategory.value
        selectedAssetIds.value = if (showAddDialog.value && editing != null) {
            allAssets.value.filter {
                it.categoryId != null && it.categoryId in listOf(editing.id, editing.localId, editing.cloudRecordId)
            }.map { it.id }.toSet()
        } else {
            emptySet()
        }
    }

    if (showAddDialog.value) {
        // Worked example: with 未分类 selected, an asset whose categoryId is null or an empty string
        // is shown. With any other filter value, only assets that already have a category are
        // listed, including those preselected for the category being edited.
        val filteredAssets = allAssets.value.filter {
            if (assetFilter.value == "未分类") it.categoryId.isNullOrEmpty() else !it.categoryId.isNullOrEmpty()
        }
        // Clearing editingCategory on close makes the next open start as an add, unless a row sets
        // it again.
        val dismiss = {
            showAddDialog.value = false
            editingCategory.value = null
        }
        // While the editor is shown, system back closes the editor instead of leaving the screen.
        BackHandler(onBack = dismiss)
        Surface(modifier = Modifier.fillMaxSize()) {
            // The call returns a composable, which is invoked at once inside the Surface.
            AddCategoryFullScreenContent(
                editingCategory = editingCategory.value,
                onDismiss = dismiss,
                onSave = { name, icon, assetIds ->
                    scope.launch {
                        // This runs in rememberCoroutineScope, so a save still in progress is
                        // cancelled if this screen leaves composition.
                        saveCategory(
                            name, icon, categoryRepository, assetIds, editingCategory, allAssets,
                            assetsViewModel, showAddDialog, categoryName, selectedIcon
                        )
                    }
                },
                categoryName = categoryName,
                selectedIcon = selectedIcon,
                selectedAssetIds = selectedAssetIds,
                showIconPicker = showIconPicker,
                context = context,
                filteredAssets = filteredAssets,
                currencyFormat = currencyFormat,
                assetFilter = assetFilter
            )()
        }
        // The picker is drawn after the Surface so it sits above the editor; a chosen icon goes
        // straight into selectedIcon.
        if (showIconPicker.value) {
            IconPickerDialog(
                onIconSelected = { selectedIcon.value = it },
                onDismiss = { showIconPicker.value = false }
            )
        }
        // Returning here keeps the list Scaffold out of composition while the editor is open.
        return
    }

    // The add action resets the name, sets the icon back to icon_01 and clears editingCategory
    // before opening, so an earlier edit does not prefill the form. The effect above then empties
    // the asset selection.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("分类管理") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                    }
                },
                actions = {
                    IconButton(onClick = {
                        categoryName.value = ""
                        selectedIcon.value = "icon_01"
                        editingCategory.value = null
                        showAddDialog.value = true
                    }) {
                        Icon(Icons.Default.Add, "添加分类")
                    }
                }
            )
        }
    ) { paddingValues ->
        CategoryManagementScreenContent(
            modifier = Modifier,
            categories = categories,
            scope = scope,
            categoryRepository = categoryRepository,
            categoryName = categoryName,
            selectedIcon = selectedIcon,
            editingCategory = editingCategory,
            showAddDialog = showAddDialog
        )(paddingValues)
    }
}
