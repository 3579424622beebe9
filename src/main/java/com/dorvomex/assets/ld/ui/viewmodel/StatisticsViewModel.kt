/*
 * Computes the figures for a statistics screen from the stored assets, their extra costs and the
 * categories, narrowed by a chosen time range. The repository's asset flow becomes the shared
 * allAssets list. flatMapLatest turns that list into a map of extra costs keyed by asset id.
 * statisticsData and categoryStats then combine both with the selected range type and selected
 * date. setTimeRangeType clears the selected date, so a new range starts from today until
 * setSelectedTime is called. Every derived flow uses WhileSubscribed(5000), so upstream collection
 * stops five seconds after the last collector leaves.
 */
package com.dorvomex.assets.ld.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvomex.assets.ld.data.AppDatabaseModule
import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.data.model.ExtraCost
import com.dorvomex.assets.ld.data.repository.AssetsRepositoryInterface
import com.dorvomex.assets.ld.data.repository.CategoryRepositoryInterface
import kotlinx.coroutines.ExperimentalCoroutinesApi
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
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toLocalDateTime

/**
 * The opt-in is required because flatMapLatest is marked experimental in kotlinx.coroutines.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class StatisticsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Both repositories come from AppDatabaseModule using the application passed to the view
     * model.
     */
    private val repository: AssetsRepositoryInterface = AppDatabaseModule.getAssetsRepository(application)
    private val categoryRepository: CategoryRepositoryInterface = AppDatabaseModule.getCategoryRepository(application)
    
    // 时间范围类型：周、月、年、全部
    enum class TimeRangeType {
        // WEEK, MONTH and YEAR are calendar periods around a base date; ALL runs from the earliest
        // purchase date to today.
        WEEK, MONTH, YEAR, ALL
    }
    
    // 当前选中的时间范围类型
    private val _selectedTimeRangeType = MutableStateFlow(TimeRangeType.ALL)
    /**
     * Starts at ALL, so the first statistics cover every asset up to today.
     */
    val selectedTimeRangeType: StateFlow<TimeRangeType> = _selectedTimeRangeType.asStateFlow()
    
    // 当前选中的时间（为空时使用今天）
    private val _selectedTime = MutableStateFlow<LocalDate?>(null)
    /**
     * Null means the base date is today; setTimeRangeType resets it to null.
     */
    val selectedTime: StateFlow<LocalDate?> = _selectedTime.asStateFlow()
    
    /**
     * Holds an empty list until the repository first emits, and whenever nothing has collected it
     * for the last five seconds.
     */
    private val allAssets = repository.getAllAssets().stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList()
    )
    
    // 获取所有资产的额外费用
    private val allExtraCosts = allAssets.flatMapLatest { assets ->
        if (assets.isEmpty()) {
            // This branch is needed because combine over an empty list of flows emits nothing,
            // which would leave downstream statistics without a value.
            flowOf(emptyMap<String, List<ExtraCost>>())
        } else {
            // Builds one flow per asset, tagging each cost list with its asset id; flatMapLatest
            // cancels the old set of flows when the asset list changes.
            val flows = assets.map { asset ->
                repository.getExtraCostsByAssetId(asset.id).map { costs ->
                    costs to asset.id
                }
            }
            // combine waits until every per-asset flow has emitted once, then emits a fresh
            // id-to-costs map whenever any of them changes.
            combine(flows) { pairs ->
                pairs.associate { (costs, id) -> id to costs }
            }
        }
    }.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap()
    )
    
    // 可用的年份列表
    val availableYears = allAssets.map { assets ->
        assets.map { it.purchaseDate.year }.distinct().sortedDescending()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    // 可用的月份列表（格式：year-month）
    val availableMonths = allAssets.map { assets ->
        assets.map { YearMonth(it.purchaseDate.year, it.purchaseDate.monthNumber) }
            .distinct()
            .sortedWith(compareByDescending<YearMonth> { it.year }
                .thenByDescending { it.month })
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    // 可用的周列表（格式：周一的日期）
    val availableWeeks = allAssets.map { assets ->
        assets.map { asset ->
            val date = asset.purchaseDate
            // 计算该日期所在周的周一
            val dayOfWeek = date.dayOfWeek.isoDayNumber
            // isoDayNumber runs from 1 (Monday) to 7 (Sunday), so a Wednesday (3) steps back 2
            // days and a Sunday steps back 6.
            val daysToMonday = if (dayOfWeek == 1) 0 else dayOfWeek - 1
            // Subtracting in epoch days handles month and year boundaries; the Mondays are then
            // deduplicated and sorted newest first.
            LocalDate.fromEpochDays(date.toEpochDays() - daysToMonday)
        }.distinct().sortedDescending()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    // 根据时间范围过滤的统计数据
    val statisticsData: StateFlow<StatisticsData> = combine(
        allAssets,
        allExtraCosts,
        selectedTimeRangeType,
        selectedTime
    ) { assets, extraCostsMap, rangeType, selectedTime ->
        val today = getToday()
        // The range comes from getTimeRange, which reads the current state values itself rather
        // than the rangeType and selectedTime passed into this block.
        val (startDate, endDate) = getTimeRange()
        
        var periodPurchaseAmount = 0.0  // 统计范围内的购买总价
        var periodPurchaseCount = 0
        var periodSalePrice = 0.0  // 统计范围内的回收总价
        var periodSaleCount = 0
        var totalDailyCost = 0.0  // 仅从在用商品计算每日成本（所有活跃资产）
        var totalAssetAmount = 0.0  // 资产总额（已退役资产扣除回收金额）
        
        // Each asset passes through all four tallies independently: range purchase, range resale,
        // daily cost and total value.
        assets.forEach { asset ->
            val extraCosts = extraCostsMap[asset.id] ?: emptyList()
            // Assets with no entry in the cost map are priced with an empty extra-cost list.
            val totalPrice = asset.getTotalPrice(extraCosts)
            
            // 购入总价：仅统计范围内购买的资产
            if (asset.purchaseDate >= startDate && asset.purchaseDate <= endDate) {
                // Both range bounds are inclusive, so a purchase on the last day of the range is
                // counted.
                periodPurchaseAmount += totalPrice
                periodPurchaseCount++
            }
            
            // 回收总价：仅统计范围内退役且有回收金额的资产
            if (!asset.isActive && asset.retireDate != null) {
                // 判断回收日期是否在统计范围内
                if (asset.retireDate!! >= startDate) {
                    // A resale counts only when the retire date lies within the inclusive range
                    // and the price is above zero; null or zero resale prices add nothing.
                    if (asset.retireDate!! <= endDate && asset.resalePrice != null) {
                        if (asset.resalePrice!! > 0) {
                            periodSalePrice += asset.resalePrice!!
                            periodSaleCount++
                        }
                    }
                }
            }
            
            // Daily cost is measured at today, whatever range is selected.
            if (asset.isActive) {
                // 每日成本：所有活跃资产的每日成本总和（从所有在用商品计算，不限于统计范围内）
                val itemDailyCost = asset.getDailyCost(extraCosts, today)
                totalDailyCost += itemDailyCost
            }
            
            // 资产总额：所有资产的总成本，已退役资产扣除回收金额（不低于 0）
            val resalePrice = asset.resalePrice
            // For example, a retired asset costing 1000 with resale 300 adds 700; with resale 1200
            // it adds 0, not -200.
            val assetValue = if (!asset.isActive && resalePrice != null) {
                maxOf(0.0, totalPrice - resalePrice)
            } else {
                totalPrice
            }
            totalAssetAmount += assetValue
        }
        
        // 统计范围天数（用于计算周期成本：天数 * 每日成本）
        val days = maxOf(1, (endDate.toEpochDays() - startDate.toEpochDays() + 1))
        // 周期成本：按统计范围天数计算（天数 * 每日成本）
        val periodCost = totalDailyCost * days
        // 周期每日成本：周期成本除以天数（用于平均每日成本）
        val periodDailyCost = if (days > 0) periodCost / days else 0.0
        
        // For example, a daily cost of 2.5 over a 29-day February gives periodDailyTotal 72.5 and
        // averageDailyCost 2.5.
        StatisticsData(
            purchaseAmount = periodPurchaseAmount,  // 购入总价（统计范围内）
            purchaseCount = periodPurchaseCount,
            saleAmount = periodSalePrice,  // 回收总价（统计范围内）
            saleCount = periodSaleCount,
            currentDailyCost = totalDailyCost,  // 每日成本（所有在用商品计算）
            periodDailyTotal = periodCost,  // 周期成本（天数 * 每日成本）
            averageDailyCost = periodDailyCost,  // 周期每日成本（周期成本 / 天数）
            totalAssetValue = totalAssetAmount  // 资产总额（已退役资产扣除回收金额）
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        StatisticsData(0.0, 0, 0.0, 0, 0.0, 0.0, 0.0, 0.0)
    )
    
    // 分类统计
    val categoryStats: StateFlow<List<CategoryStat>> = combine(
        allAssets,
        allExtraCosts,
        categoryRepository.getAllCategories(),
        selectedTimeRangeType,
        selectedTime
    ) { assets, extraCostsMap, categories, _, _ ->
        val today = getToday()
        val (startDate, endDate) = getTimeRange()
        
        // 计算总金额（用于计算百分比）
        var totalAmount = 0.0
        // The percentage denominator sums every asset's total price, with no date filter.
        assets.forEach { asset ->
            val extraCosts = extraCostsMap[asset.id] ?: emptyList()
            val totalPrice = asset.getTotalPrice(extraCosts)
            totalAmount += totalPrice
        }
        
        // 分类统计（包括"未分类"）
        val categoryMap = mutableMapOf<String?, CategoryStat>()
        
        // 创建分类映射（支持通过 localId 和 cloudRecordId 查找）
        val categoriesById = categories.associateBy { it.id }
        // The non-null filters make the !! safe; if two categories share an id, associateBy keeps
        // the last one.
        val categoriesByLocalId = categories.filter { it.localId != null }.associateBy { it.localId!! }
        val categoriesByCloudId = categories.filter { it.cloudRecordId != null }.associateBy { it.cloudRecordId!! }
        
        // 初始化所有分类
        categories.forEach { category ->
            val key = category.localId ?: category.cloudRecordId ?: category.id
            // Pre-seeds an empty entry per category, keyed by localId first; entries that never
            // receive an asset are removed later by the count filter.
            categoryMap[key] = CategoryStat(
                category = category,
                count = 0,
                totalAmount = 0.0,
                percentage = 0.0
            )
        }
        
        // 添加"未分类"
        categoryMap[null] = CategoryStat(
            category = null,
            count = 0,
            totalAmount = 0.0,
            percentage = 0.0
        )
        
        // 统计每个资产的分类
        assets.forEach { asset ->
            // 统计所有资产，不限制当前统计日期
            val extraCosts = extraCostsMap[asset.id] ?: emptyList()
            val totalPrice = asset.getTotalPrice(extraCosts)
            
            // 获取资产的分类ID（可能是 localId 或 cloudRecordId）
            val assetCategoryId = asset.categoryId
            // 尝试通过 localId 或 cloudRecordId 查找分类
            val matchedCategory: Category? = if (assetCategoryId != null) {
                // The cloud id is tried first, then the local id, then the primary id, and finally
                // a linear search matching any of the three.
                categoriesByCloudId[assetCategoryId] 
                    ?: categoriesByLocalId[assetCategoryId]
                    ?: categoriesById[assetCategoryId]
                    ?: categories.find { it.cloudRecordId == assetCategoryId || it.localId == assetCategoryId || it.id == assetCategoryId }
            } else {
                // An asset with no categoryId falls into the null-keyed uncategorized entry.
                null
            }
            // 使用分类的 ID，如果找不到分类则使用原始 categoryId
            // 优先使用 cloudRecordId，然后是 localId，最后是主键ID
            val key = if (matchedCategory != null) {
                // The key prefers cloudRecordId, so all assets matched to the same category
                // accumulate in one entry. An unmatched id becomes its own entry with a null
                // category.
                matchedCategory.cloudRecordId ?: matchedCategory.localId ?: matchedCategory.id
            } else {
                // 如果没有匹配的分类，使用原始 categoryId（可能是 cloudRecordId）
                assetCategoryId
            }
            
            // 查找或创建统计项
            val stat = categoryMap[key] ?: CategoryStat(
                category = matchedCategory,
                count = 0,
                totalAmount = 0.0,
                percentage = 0.0
            )
            
            // Each asset replaces its entry with count and amount increased. Percentage is filled
            // in afterwards, e.g. 500 out of a 2000 total gives 25.0.
            categoryMap[key] = CategoryStat(
                category = matchedCategory ?: stat.category,
                count = stat.count + 1,
                totalAmount = stat.totalAmount + totalPrice,
                percentage = 0.0
            )
        }
        
        // 计算百分比（totalAmount 为 0 时百分比为 0）
        categoryMap.values
            .filter { it.count > 0 }
            .map { stat ->
                stat.copy(percentage = if (totalAmount > 0) (100 * (stat.totalAmount / totalAmount)) else 0.0)
            }
            .sortedByDescending { it.totalAmount }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )
    
    /**
     * 设置时间范围类型
     */
    fun setTimeRangeType(type: TimeRangeType) {
        // Changing the range type also drops the selected date, so the new range is based on
        // today.
        _selectedTimeRangeType.value = type
        _selectedTime.value = null
    }
    
    /**
     * 设置选中的时间
     */
    fun setSelectedTime(date: LocalDate) {
        // Only the base date changes; the range type stays as it is.
        _selectedTime.value = date
    }
    
    /**
     * 获取今天的日期
     */
    private fun getToday(): LocalDate {
        // The local date is read in the JVM default time zone converted to a kotlinx TimeZone.
        val now = Clock.System.now()
        val timeZone = try {
            val systemTimeZone = java.util.TimeZone.getDefault()
            val timeZoneId = systemTimeZone.id
            TimeZone.of(timeZoneId)
        } catch (e: Exception) {
            // If the default zone id cannot be turned into a kotlinx TimeZone, UTC is used
            // instead.
            TimeZone.UTC
        }
        return now.toLocalDateTime(timeZone).date
    }
    
    /**
     * 获取指定年月份的天数
     */
    private fun getDaysInMonth(year: Int, month: Int): Int {
        // Gives the last day of the month for the MONTH range.
        return when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            // Gregorian leap rule: 2024 and 2000 give 29, 1900 gives 28.
            2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
            else -> 30
        }
    }
    
    /**
     * 获取当前选中时间范围的开始和结束日期
     */
    private fun getTimeRange(): Pair<LocalDate, LocalDate> {
        // Today is computed on every call, so each recomputation uses the current date.
        val today = getToday()
        val selected = _selectedTime.value
        
        return when (_selectedTimeRangeType.value) {
            // Returns Monday through Sunday of the base date's week; for example, Thursday
            // 2024-03-14 gives 2024-03-11 to 2024-03-17.
            TimeRangeType.WEEK -> {
                val baseDate = selected ?: today
                // 计算该日期所在周的周一
                val dayOfWeek = baseDate.dayOfWeek.isoDayNumber  // 1=周一, 7=周日
                val daysToMonday = if (dayOfWeek == 1) 0 else dayOfWeek - 1
                val monday = LocalDate.fromEpochDays(baseDate.toEpochDays() - daysToMonday)
                // 周日
                val sunday = LocalDate.fromEpochDays(monday.toEpochDays() + 6)
                monday to sunday
            }
            // Returns the first through last day of the base date's month.
            TimeRangeType.MONTH -> {
                val baseDate = selected ?: today
                val year = baseDate.year
                val month = baseDate.monthNumber
                val firstDay = LocalDate(year, month, 1)
                val lastDay = LocalDate(year, month, getDaysInMonth(year, month))
                firstDay to lastDay
            }
            // Returns January 1 through December 31 of the base date's year.
            TimeRangeType.YEAR -> {
                val baseDate = selected ?: today
                val year = baseDate.year
                val firstDay = LocalDate(year, 1, 1)
                val lastDay = LocalDate(year, 12, 31)
                firstDay to lastDay
            }
            // If allAssets is still empty, the range collapses to today through today, which is
            // one day.
            TimeRangeType.ALL -> {
                // 从最早的购买日期到今天
                val earliestDate = allAssets.value.minOfOrNull { it.purchaseDate } ?: today
                earliestDate to today
            }
        }
    }
    
    /**
     * Year and month pair used for the month list, sorted by year and then month, newest first.
     */
    data class YearMonth(val year: Int, val month: Int)
    
    /**
     * Holds the result of statisticsData; the initial stateIn value sets every field to zero.
     */
    data class StatisticsData(
        val purchaseAmount: Double,          // 购入总价（统计范围内）
        val purchaseCount: Int,             // 购入数量（统计范围内）
        val saleAmount: Double,             // 回收总价（统计范围内）
        val saleCount: Int,                 // 回收数量（统计范围内）
        val currentDailyCost: Double,       // 每日成本（所有在用商品计算）
        val periodDailyTotal: Double,       // 周期成本（天数 * 每日成本）
        val averageDailyCost: Double,       // 周期每日成本（周期成本 / 天数，用于平均每日成本）
        val totalAssetValue: Double         // 资产总额（已退役资产扣除回收金额）
    )
    
    /**
     * Holds one category row in categoryStats, where a null category is either the uncategorized
     * entry or a categoryId that matched no category.
     */
    data class CategoryStat(
        val category: Category?,
        val count: Int,
        val totalAmount: Double,
        val percentage: Double  // 占比
    )
}
