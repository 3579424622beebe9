/*
 * Room stores each Asset as a row of the assets table, and kotlinx.serialization writes its dates
 * as ISO-8601 strings. The cost methods all start from getTotalPrice, which adds the extra costs
 * to the purchase price; getDailyCost spreads that over inclusive usage days, while getCostPerUse
 * divides it by usageCount.
 */
package com.dorvomex.assets.ld.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

@Entity(tableName = "assets")
@Serializable
data class Asset(
    @PrimaryKey
    val id: String,
    var name: String,
    var price: Double,

    @Serializable(with = LocalDateIso8601Serializer::class)
    var purchaseDate: LocalDate,

    @Serializable(with = InstantIso8601Serializer::class)
    var createdAt: Instant,

    @Serializable(with = InstantIso8601Serializer::class)
    var updatedAt: Instant,

    var iconName: String,
    var isActive: Boolean = true,

    @Serializable(with = LocalDateIso8601Serializer::class)
    var retireDate: LocalDate? = null,

    var resalePrice: Double? = null,
    var isFavorite: Boolean = false,
    var note: String = "",
    var dailyPrice: Double? = null,
    var categoryId: String? = null,
    var cloudRecordId: String? = null,
    var localId: String,
    var isUsageCount: Boolean = false,
    var usageCount: Int = 0,

    @Serializable(with = LocalDateIso8601Serializer::class)
    var warrantyDate: LocalDate? = null
) {
    fun getTotalPrice(extraCosts: List<ExtraCost>): Double {
        return price + extraCosts.sumOf { it.amount }
    }

    /**
     * Counts both ends inclusively and ends at retireDate when set: bought Jan 1 with today Jan 10
     * gives 10 days, and an end date before the purchase floors to 1.
     */
    fun getUsageDays(today: LocalDate): Int {
        val endDate = retireDate ?: today
        val daysBetween = endDate.toEpochDays() - purchaseDate.toEpochDays() + 1
        return maxOf(1, daysBetween)
    }

    /**
     * Example: a retired asset with a total of 1000, a resale price of 300 and 70 usage days gives
     * 700 / 70 = 10.0.
     */
    fun getDailyCost(extraCosts: List<ExtraCost>, today: LocalDate): Double {
        val total = getTotalPrice(extraCosts)
        // Retired assets with a resale price only count the net cost
        val finalCost = if (!isActive && resalePrice != null) maxOf(0.0, total - resalePrice!!) else total
        return getUsageDays(today).let { if (it > 0) finalCost / it else 0.0 }
    }

    fun getCostPerUse(extraCosts: List<ExtraCost>): Double {
        // Returns 0.0 when usage counting is off or there are no uses, so the division below never
        // uses a zero count.
        if (!isUsageCount || usageCount == 0) return 0.0
        val total = getTotalPrice(extraCosts)
        val finalCost = if (!isActive && resalePrice != null) maxOf(0.0, total - resalePrice!!) else total
        return finalCost / usageCount
    }
}
