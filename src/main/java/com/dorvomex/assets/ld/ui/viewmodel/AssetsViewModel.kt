/*
 * Builds the asset list screen's state from a repository. The asset stream is shared as a
 * StateFlow, and for each list it emits, one extra-cost stream per asset is merged into a map
 * keyed by asset id. Five user-set filter and sort values are bundled into FilterParams, and
 * filteredAssets recomputes from assets, costs and params whenever any of them changes.
 * totalAssetsStats then sums that filtered list. Setters only write MutableStateFlows, and writes
 * go straight to the repository as suspend calls.
 */
package com.dorvomex.assets.ld.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvomex.assets.ld.data.AppDatabaseModule
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.ExtraCost
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class AssetsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AppDatabaseModule.getAssetsRepository(application)

    /**
     * WhileSubscribed(5000) keeps the upstream running for 5 s after the last collector leaves, so
     * quick resubscriptions reuse it; collectors see the empty default until the first emission.
     */
    val allAssets: StateFlow<List<Asset>> = repository.getAllAssets()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * flatMapLatest cancels the previous per-asset cost subscriptions whenever the asset list
     * changes, and an empty list maps to an empty map instead of combining zero flows. The map
     * appears only after every asset's cost flow has emitted; with duplicate ids, associate keeps
     * the last pair.
     */
    private val allExtraCosts: StateFlow<Map<String, List<ExtraCost>>> = allAssets
        .flatMapLatest { assets ->
            if (assets.isEmpty()) flowOf(emptyMap())
            else combine(assets.map { asset ->
                repository.getExtraCostsByAssetId(asset.id).map { costs -> asset.id to costs }
            }) { pairs ->
                pairs.associate { it.first to it.second }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * Null means no category filter; the value "未分类" instead selects assets whose categoryId is
     * null or empty.
     */
    private val _selectedCategoryId = MutableStateFlow<String?>(null)
    val selectedCategoryId: StateFlow<String?> = _selectedCategoryId.asStateFlow()

    /**
     * The default "全部" falls to the else branch below, so no status filtering applies.
     */
    private val _selectedStatus = MutableStateFlow("全部")
    val selectedStatus: StateFlow<String> = _selectedStatus.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * "默认" sorts by newest createdAt and ignores the ascending flag.
     */
    private val _sortType = MutableStateFlow("默认")
    val sortType: StateFlow<String> = _sortType.asStateFlow()

    /**
     * False gives descending order for the other sorts, because the ascending result is reversed.
     */
    private val _sortAscending = MutableStateFlow(false)
    val sortAscending: StateFlow<Boolean> = _sortAscending.asStateFlow()

    private data class FilterParams(
        val categoryId: String?,
        val status: String,
        val query: String,
        val sort: String,
        val ascending: Boolean
    )

    /**
     * The initial value matches the MutableStateFlow defaults, so the first combined state agrees
     * with the exposed flows.
     */
    private val filterParams: StateFlow<FilterParams> = combine(
        selectedCategoryId,
        selectedStatus,
        searchQuery,
        sortType,
        sortAscending
    ) { catId, status, query, sort, asc ->
        FilterParams(catId, status, query, sort, asc)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000),
        FilterParams(null, "全部", "", "默认", false))

    /**
     * Steps run as category, then status, search, sort and direction. Statuses overlap: an
     * inactive, non-favorite asset with resalePrice 120.0 matches both "已出售" and "已退役". With
     * resalePrice null it counts as 0 and matches only "已退役".
     */
    val filteredAssets: StateFlow<List<Asset>> = combine(
        allAssets,
        allExtraCosts,
        filterParams
    ) { assets, costsMap, params ->
        val today = today
        var filtered = assets

        // Category filter
        if (params.categoryId != null) {
            filtered = if (params.categoryId == "未分类") {
                filtered.filter { it.categoryId.isNullOrEmpty() }
            } else {
                filtered.filter { it.categoryId == params.categoryId }
            }
        }

        // Status filter
        filtered = when (params.status) {
            "使用中" -> filtered.filter { it.isActive }
            "已出售" -> filtered.filter { !it.isActive && !it.isFavorite && (it.resalePrice ?: 0.0) > 0 }
            "已退役" -> filtered.filter { !it.isActive && !it.isFavorite }
            "收藏中" -> filtered.filter { it.isFavorite }
            else -> filtered
        }

        // Search filter
        if (params.query.isNotBlank()) {
            // Only the name is matched, as a case-insensitive substring. The query is not trimmed,
            // so a blank query is skipped but leading spaces in a non-blank one take part.
            filtered = filtered.filter { it.name.contains(params.query, ignoreCase = true) }
        }

        // Sorting
        filtered = when (params.sort) {
            "金额" -> filtered.sortedBy { it.getTotalPrice(costsMap[it.id] ?: emptyList()) }
            "次数" -> filtered.sortedBy { it.usageCount }
            "天数" -> filtered.sortedBy { it.getUsageDays(today) }
            "日均成本" -> filtered.sortedBy { it.getDailyCost(costsMap[it.id] ?: emptyList(), today) }
            "购入日期" -> filtered.sortedBy { it.purchaseDate }
            else -> filtered.sortedByDescending { it.createdAt }
        }

        // Apply ascending/descending for non-default sorts
        filtered = if (!params.ascending && params.sort != "默认") {
            // Every sortedBy above is ascending, so descending order comes from reversing, which
            // also reverses the order of ties. The default sort ignores the ascending flag and
            // always shows newest createdAt first.
            filtered.reversed()
        } else {
            filtered
        }

        filtered
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Totals follow the current filters, because they sum filteredAssets rather than allAssets.
     */
    val totalAssetsStats: StateFlow<TotalStats> = combine(
        filteredAssets,
        allExtraCosts
    ) { assets, costsMap ->
        val today = today
        var totalValue = 0.0
        var totalCount = 0
        var totalDailyCost = 0.0

        for (asset in assets) {
            val costs = costsMap[asset.id] ?: emptyList()
            val price = asset.getTotalPrice(costs)
            // A retired asset adds its price net of resale, floored at zero. Price 500 with resale
            // 200 adds 300, while resale 600 adds 0.
            totalValue += if (!asset.isActive && asset.resalePrice != null) {
                maxOf(0.0, price - asset.resalePrice!!)
            } else price

            totalCount += 1

            // Retired assets still count toward totalCount but add nothing to the daily cost.
            if (asset.isActive) {
                totalDailyCost += asset.getDailyCost(costs, today)
            }
        }

        TotalStats(totalValue, totalCount, totalDailyCost)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TotalStats(0.0, 0, 0.0))

    data class TotalStats(
        val totalValue: Double,
        val totalCount: Int,
        val totalDailyCost: Double
    )

    /**
     * This is the device's zone, so the day changes at local midnight. It is read only when an
     * upstream flow emits, so a date change alone does not refresh the sorts or totals.
     */
    private val today: LocalDate
        get() = Clock.System.now()
            .toLocalDateTime(TimeZone.currentSystemDefault()).date

    /**
     * Returns the repository flow as is, without stateIn, so each call gives the caller its own
     * stream.
     */
    fun getExtraCostsForAsset(assetId: String): Flow<List<ExtraCost>> =
        repository.getExtraCostsByAssetId(assetId)

    /**
     * StateFlow drops equal values, so setting the current value again does not recompute
     * filteredAssets.
     */
    fun setCategoryFilter(categoryId: String?) {
        _selectedCategoryId.value = categoryId
    }

    fun setStatusFilter(status: String) {
        _selectedStatus.value = status
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun setSortType(type: String) {
        _sortType.value = type
    }

    /**
     * Flips the direction; under "默认" this has no visible effect.
     */
    fun toggleSortOrder() {
        _sortAscending.value = !_sortAscending.value
    }

    /**
     * The shared flows above reflect the change only once the repository's asset stream re-emits.
     */
    suspend fun insertAsset(asset: Asset) {
        repository.insertAsset(asset)
    }

    suspend fun updateAsset(asset: Asset) {
        repository.updateAsset(asset)
    }

    suspend fun deleteAsset(asset: Asset) {
        repository.deleteAsset(asset)
    }

    /**
     * 退役资产：记下退役日期和转卖价格（无法解析的价格按未填处理）。
     */
    suspend fun retireAsset(asset: Asset, today: LocalDate, resalePriceText: String) {
        // Text such as "" or "abc" becomes null, and "120" becomes 120.0, which puts the asset
        // under "已出售". The date comes from the caller, not the today property, and isFavorite is
        // left as is, so a retired favorite is listed under "收藏中" only.
        repository.updateAsset(
            asset.copy(isActive = false, retireDate = today, resalePrice = resalePriceText.toDoubleOrNull())
        )
    }

    suspend fun getAssetById(id: String): Asset? {
        return repository.getAssetById(id)
    }

    /**
     * A one-shot read, in contrast to the cost flow returned by getExtraCostsForAsset.
     */
    suspend fun getExtraCostsSync(assetId: String): List<ExtraCost> {
        return repository.getExtraCostsByAssetIdSync(assetId)
    }

    suspend fun insertExtraCost(extraCost: ExtraCost) {
        repository.insertExtraCost(extraCost)
    }

    suspend fun deleteExtraCost(extraCost: ExtraCost) {
        repository.deleteExtraCost(extraCost)
    }
}
