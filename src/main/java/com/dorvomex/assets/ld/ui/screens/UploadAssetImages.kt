/*
 * Reads each URI's bytes on the IO dispatcher and posts all the readable ones in a single upload
 * call for the given server id. The response is only logged.
 */
package com.dorvomex.assets.ld.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Log
import com.dorvomex.assets.ld.data.api.ApiModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 上传资产图片：读取每个 URI 的内容，作为 multipart 的 images 字段一次提交。读不到的 URI 跳过。
 */
internal suspend fun uploadAssetImages(context: Context, assetServerId: Int, uris: List<String>) {
    val resolver = context.contentResolver
    val parts = withContext(Dispatchers.IO) {
        uris.mapIndexedNotNull { index, uriString ->
            val uri = Uri.parse(uriString)
            // A null stream skips this URI. An exception from openInputStream or readBytes is not
            // caught and aborts the whole upload. Indices come from the original list, so if only
            // URIs 0 and 2 can be read, the files are named image_0 and image_2.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@mapIndexedNotNull null
            // The file suffix is the MIME subtype: image/png gives image_N.png, and an unreported
            // type falls back to jpeg.
            val type = resolver.getType(uri) ?: "image/jpeg"
            MultipartBody.Part.createFormData(
                "images",
                "image_$index.${type.substringAfter('/')}",
                bytes.toRequestBody(type.toMediaTypeOrNull())
            )
        }
    }
    if (parts.isEmpty()) {
        Log.w("AddAssetScreen", "没有可读取的图片，跳过上传")
        return
    }
    val response = ApiModule.createAssetsApi(context).uploadAssetImages(assetServerId, parts)
    Log.d("AddAssetScreen", "图片上传完成: success=${response.success}, ${response.files.size} 张")
}
