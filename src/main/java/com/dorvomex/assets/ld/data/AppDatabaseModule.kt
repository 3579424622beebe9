/*
 * Lazily builds and caches the objects the data layer shares across the process. These are one
 * Room database, one SyncRepository built from five of its DAOs, and one remote repository each
 * for assets, categories and the wishlist. The public getters for those three hand out the remote
 * instances typed as their interfaces. Sync goes through getSyncRepository, which opens the
 * database on first use. triggerImmediateSync runs a sync in the caller's coroutine and only logs
 * failures.
 */
package com.dorvomex.assets.ld.data

import android.content.Context
import androidx.room.Room
import com.dorvomex.assets.ld.data.database.AssetsDatabase
import com.dorvomex.assets.ld.data.repository.AssetsRepositoryInterface
import com.dorvomex.assets.ld.data.repository.CategoryRepositoryInterface
import com.dorvomex.assets.ld.data.repository.RemoteAssetsRepository
import com.dorvomex.assets.ld.data.repository.RemoteCategoryRepository
import com.dorvomex.assets.ld.data.repository.RemoteWishlistRepository
import com.dorvomex.assets.ld.data.repository.SyncRepository
import com.dorvomex.assets.ld.data.repository.WishlistRepositoryInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 应用数据库模块
 * 
 * 使用单例模式提供数据库和仓库实例
 */
object AppDatabaseModule {

    // 是否使用远程 API 仓库
    private const val USE_REMOTE_API = true

    /**
     * Stays null until the first getDatabase call. getSyncRepository reaches it only through
     * getDatabase.
     */
    private var database: AssetsDatabase? = null
    
    // 远程 API 仓库实例
    private var remoteAssetsRepository: RemoteAssetsRepository? = null
    private var remoteCategoryRepository: RemoteCategoryRepository? = null
    private var remoteWishlistRepository: RemoteWishlistRepository? = null
    /**
     * Shared with AssetsApplication through getSyncRepositoryPublic, so both trigger syncs on the
     * same instance.
     */
    private var syncRepository: SyncRepository? = null

    /**
     * 获取 Room 数据库实例（单例模式）
     * @param context 应用上下文
     * @return AssetsDatabase 数据库实例
     */
    fun getDatabase(context: Context): AssetsDatabase {
        // The application context is passed to the builder, so the cached database does not hold
        // on to whatever context the first caller supplied.
        if (database == null) {
            // The name assets_database picks the database file on disk. Changing it would open a
            // different, empty database.
            database = Room.databaseBuilder(
                context.applicationContext,
                AssetsDatabase::class.java,
                "assets_database"
            )
                // 缺少迁移时销毁并重建数据库
                .fallbackToDestructiveMigration()
                .build()
        }
        // The !! cannot fail here, because the branch above assigns the field whenever it was
        // null.
        return database!!
    }
    
    /**
     * 获取同步仓库（单例模式）
     */
    internal fun getSyncRepository(context: Context): SyncRepository {
        // The first call also builds the database, so a sync can be the first thing that opens it.
        if (syncRepository == null) {
            val db = getDatabase(context)
            syncRepository = SyncRepository(
                context,
                db.assetDao(),
                db.categoryDao(),
                db.wishlistDao(),
                db.extraCostDao(),
                db.deletedAssetDao()
            )
        }
        return syncRepository!!
    }
    
    /**
     * 触发自动同步（异步执行，不阻塞）
     */
    private fun triggerAutoSync(context: Context) {
        // 使用独立的协程作用域，不依赖ViewModel生命周期
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch {
            try {
                val repo = getSyncRepository(context)
                // The result is only written to the log through its string form and is not
                // returned.
                val result = repo.sync()
                android.util.Log.d("AppDatabaseModule", "自动同步完成: $result")
            } catch (e: Exception) {
                android.util.Log.e("AppDatabaseModule", "自动同步失败", e)
            }
        }
    }
    
    /**
     * 触发立即同步（用于刷新功能，等待同步完成）
     */
    suspend fun triggerImmediateSync(context: Context) {
        // Errors from sync are logged instead of thrown. A caller awaiting this for a refresh
        // returns normally either way and cannot tell from it whether the sync succeeded.
        try {
            val repo = getSyncRepository(context)
            val result = repo.sync()
            android.util.Log.d("AppDatabaseModule", "立即同步完成: $result")
        } catch (e: Exception) {
            android.util.Log.e("AppDatabaseModule", "立即同步失败", e)
        }
    }

    /**
     * 获取资产仓库实例
     * @param context 应用上下文
     * @return AssetsRepositoryInterface 资产仓库接口（使用远程API）
     */
    fun getAssetsRepository(context: Context): AssetsRepositoryInterface {
        // Hands out the cached RemoteAssetsRepository typed as its interface, so callers depend
        // only on AssetsRepositoryInterface.
        return getRemoteAssetsRepository(context)
    }

    /**
     * 获取远程API资产仓库
     */
    private fun getRemoteAssetsRepository(context: Context): RemoteAssetsRepository {
        // The repository is created once with the first caller's context, and later calls reuse it
        // whatever context they pass.
        if (remoteAssetsRepository == null) {
            remoteAssetsRepository = RemoteAssetsRepository(context)
        }
        return remoteAssetsRepository!!
    }

    /**
     * 获取分类仓库实例
     * @param context 应用上下文
     * @return CategoryRepositoryInterface 分类仓库接口（使用远程API）
     */
    fun getCategoryRepository(context: Context): CategoryRepositoryInterface {
        return getRemoteCategoryRepository(context)
    }

    /**
     * 获取远程API分类仓库
     */
    private fun getRemoteCategoryRepository(context: Context): RemoteCategoryRepository {
        // Same lazy caching as the assets repository: created once with the first context, then
        // reused.
        if (remoteCategoryRepository == null) {
            remoteCategoryRepository = RemoteCategoryRepository(context)
        }
        return remoteCategoryRepository!!
    }

    /**
     * 获取心愿单仓库实例
     * @param context 应用上下文
     * @return WishlistRepositoryInterface 心愿单仓库接口（使用远程API）
     */
    fun getWishlistRepository(context: Context): WishlistRepositoryInterface {
        return getRemoteWishlistRepository(context)
    }

    /**
     * 获取远程API心愿单仓库
     */
    private fun getRemoteWishlistRepository(context: Context): RemoteWishlistRepository {
        // Same lazy caching: the first context builds the instance, and later calls get that one
        // back.
        if (remoteWishlistRepository == null) {
            remoteWishlistRepository = RemoteWishlistRepository(context)
        }
        return remoteWishlistRepository!!
    }
    
    /**
     * 获取同步仓库（公开方法，供ViewModel使用）
     */
    fun getSyncRepositoryPublic(context: Context): SyncRepository {
        // Public wrapper over the internal getter, so code outside this module gets the same
        // cached SyncRepository.
        return getSyncRepository(context)
    }
}
