/*
 * Exposes the wishlist to the UI as lifecycle-scoped StateFlows backed by a repository, and passes
 * edits straight through to that repository. The filtered list and the stats are both built from
 * allWishlistItems, so they recompute whenever it emits. The filtered list also recomputes
 * whenever the selected filter changes. Marking an item achieved or not achieved copies it with
 * new fields and writes it back as an update.
 */
package com.dorvomex.assets.ld.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvomex.assets.ld.data.AppDatabaseModule
import com.dorvomex.assets.ld.data.model.WishlistItem
import com.dorvomex.assets.ld.data.repository.WishlistRepositoryInterface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class WishlistViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: WishlistRepositoryInterface =
        AppDatabaseModule.getWishlistRepository(application)

    // 所有心愿单列表 - 使用 Flow + StateFlow 获取响应式数据流
    val allWishlistItems: StateFlow<List<WishlistItem>> = repository.getAllWishlistItems()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    // 当前过滤条件
    private val _selectedFilter = MutableStateFlow("全部")
    /**
     * Only the exact labels "已实现" and "未实现" narrow the list; the default "全部" or any other string
     * shows every item.
     */
    val selectedFilter: StateFlow<String> = _selectedFilter.asStateFlow()

    // 心愿单统计信息
    data class WishlistStats(
        val totalAmount: Double,
        val totalCount: Int,
        val achievedCount: Int
    )

    // 过滤后的心愿单列表
    val filteredWishlistItems: StateFlow<List<WishlistItem>> = combine(
        allWishlistItems,
        selectedFilter
    ) { items, filter ->
        when (filter) {
            "已实现" -> items.filter { it.isAchieved }
            "未实现" -> items.filter { !it.isAchieved }
            else -> items
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    // 心愿单统计信息
    val wishlistStats: StateFlow<WishlistStats> = allWishlistItems
        .map { items ->
            WishlistStats(
                totalAmount = items.sumOf { it.price },
                totalCount = items.size,
                achievedCount = items.count { it.isAchieved }
            )
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = WishlistStats(0.0, 0, 0)
        )

    // 更改过滤条件
    fun setFilter(filter: String) {
        // Accepts any string without checking it, so an unrecognised label falls through to
        // showing all items.
        _selectedFilter.value = filter
    }

    // 插入心愿单项
    suspend fun insertWishlistItem(item: WishlistItem) {
        repository.insertWishlistItem(item)
    }

    // 更新心愿单项
    suspend fun updateWishlistItem(item: WishlistItem) {
        repository.updateWishlistItem(item)
    }

    // 删除心愿单项
    suspend fun deleteWishlistItem(item: WishlistItem) {
        repository.deleteWishlistItem(item)
    }

    // 根据ID获取心愿单项
    suspend fun getWishlistItemById(id: String): WishlistItem? {
        // Returns null when the repository yields no item for this id.
        return repository.getWishlistItemById(id)
    }

    // 标记心愿单项为已实现
    suspend fun markAsAchieved(
        item: WishlistItem,
        achievedDate: LocalDate = getToday()
    ) {
        // Every field other than these three keeps its value from the copied item. When the caller
        // omits achievedDate, the default getToday() is evaluated at call time.
        val updatedItem = item.copy(
            isAchieved = true,
            achievedDate = achievedDate,
            updatedAt = Clock.System.now()
        )
        repository.updateWishlistItem(updatedItem)
    }

    // 标记心愿单项为未实现
    suspend fun unmarkAsAchieved(item: WishlistItem) {
        // Clearing achievedDate together with the flag keeps a not-achieved item from carrying an
        // old date.
        val updatedItem = item.copy(
            isAchieved = false,
            achievedDate = null,
            updatedAt = Clock.System.now()
        )
        repository.updateWishlistItem(updatedItem)
    }

    // 获取当前日期（使用系统时区，失败时使用UTC）
    private fun getToday(): LocalDate {
        val now = Clock.System.now()
        val systemTimeZone =
            try {
                // Reads the JVM default zone id and converts it to a kotlinx TimeZone; if
                // conversion throws, the date falls back to UTC.
                val tzId = java.util.TimeZone.getDefault().id
                TimeZone.of(tzId)
            } catch (e: Exception) {
                TimeZone.UTC
            }
        // The date depends on the zone: 23:30 UTC on 1 March becomes 2 March in a UTC+8 zone.
        return now.toLocalDateTime(systemTimeZone).date
    }
}
