package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dorvomex.assets.ld.data.api.model.ServerAssetImage

/**
 * 资产图片：加载中显示进度，没有图片时显示提示，点击缩略图把其地址交给 onImageClick。
 */
@Composable
internal fun AssetImagesSection(
    images: List<ServerAssetImage>,
    isLoading: Boolean,
    onImageClick: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("图片", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        when {
            isLoading -> CircularProgressIndicator(modifier = Modifier.size(32.dp))
            images.isEmpty() -> Text("暂无图片", color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(images, key = { it.id }) { image ->
                    AsyncImage(
                        model = image.url,
                        contentDescription = "资产图片",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(96.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onImageClick(image.url) }
                    )
                }
            }
        }
    }
}
