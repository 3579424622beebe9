/*
 * Checks the server for a newer Android release and turns relative download paths into full URLs.
 * checkForUpdate fetches the latest version info, reads the installed versionName through
 * PackageManager, and passes both to compareVersions, which treats them as dot-separated numbers.
 * The Result holds the info only when the server version is higher. It holds null when the
 * versions are equal, when the installed one is higher, or when the response lacks data. It is a
 * failure when the request throws.
 */
package com.dorvomex.assets.ld.data.repository

import android.content.Context
import android.content.pm.PackageManager
import com.dorvomex.assets.ld.data.api.ApiModule
import com.dorvomex.assets.ld.data.api.AppApi
import com.dorvomex.assets.ld.data.api.model.AppVersionInfo

/**
 * 应用更新仓库
 */
class UpdateRepository(private val context: Context) {

    private val appApi: AppApi = ApiModule.createAppApi()
    private val baseUrl = "https://app.example"

    /**
     * 检查更新
     * @return 如果有新版本返回版本信息，否则返回 null
     */
    suspend fun checkForUpdate(): Result<AppVersionInfo?> {
        return try {
            val response = appApi.getLatestVersion(platform = "android")
            // A response with success=false or with no data is not reported as an error; it yields
            // success(null), the same as "no update".
            if (response.success && response.data != null) {
                val currentVersion = getCurrentVersionName()
                val latestVersion = response.data.versionName

                // 比较版本号
                val hasUpdate = compareVersions(currentVersion, latestVersion) < 0

                if (hasUpdate) {
                    Result.success(response.data)
                } else {
                    Result.success(null)
                }
            } else {
                Result.success(null)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取当前应用版本名称
     */
    fun getCurrentVersionName(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Falls back to "1.0" when versionName is null or the package is not found, so any
            // server version above 1.0 is then offered.
            packageInfo.versionName ?: "1.0"
        } catch (e: PackageManager.NameNotFoundException) {
            "1.0"
        }
    }

    /**
     * 获取下载路径的完整 URL
     */
    fun getDownloadUrl(relativePath: String): String {
        // Absolute http or https URLs pass through unchanged; any other path is appended without
        // adding a slash, so it must carry its own leading "/".
        return if (relativePath.startsWith("http://") || relativePath.startsWith("https://")) {
            relativePath
        } else {
            baseUrl + relativePath
        }
    }

    /**
     * 比较版本号
     * @param version1 版本号1
     * @param version2 版本号2
     * @return 负数表示 version1 < version2，0 表示相等，正数表示 version1 > version2
     */
    private fun compareVersions(version1: String, version2: String): Int {
        // Segments that are not whole numbers count as 0, e.g. "1.2.0-beta" becomes [1, 2, 0].
        val v1Parts = version1.split(".").map { it.toIntOrNull() ?: 0 }
        val v2Parts = version2.split(".").map { it.toIntOrNull() ?: 0 }

        // Missing trailing segments count as 0, so "1.2" equals "1.2.0". Segments compare
        // numerically: "1.2" vs "1.10" returns -1 because 2 < 10.
        val maxLength = maxOf(v1Parts.size, v2Parts.size)
        for (i in 0 until maxLength) {
            val v1Part = v1Parts.getOrElse(i) { 0 }
            val v2Part = v2Parts.getOrElse(i) { 0 }

            when {
                v1Part < v2Part -> return -1
                v1Part > v2Part -> return 1
            }
        }
        return 0
    }
}
