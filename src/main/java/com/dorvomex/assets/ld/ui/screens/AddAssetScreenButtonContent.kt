package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AddAssetScreenButtonContent(isEditMode: Boolean) {
    Text(if (isEditMode) "保存修改" else "保存")
}
