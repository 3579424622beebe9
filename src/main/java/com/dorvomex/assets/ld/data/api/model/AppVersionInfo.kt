package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * 最新版本信息。downloadUrl 可以是绝对地址，或以 / 开头的相对路径（见 UpdateRepository.getDownloadUrl）。
 */
@Serializable
data class AppVersionInfo(
    val versionName: String,
    val versionCode: Int = 0,
    val downloadUrl: String? = null,
    val releaseNotes: String? = null
)
