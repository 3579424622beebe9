/*
 * Checks Asset's cost rules as pure calculations on a fixed asset bought 2024-01-01 for 100, with
 * one extra cost of 20, so every asset cost below counts 120.
 */
package com.dorvomex.assets.ld.data.model

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class AssetRulesTest {
    private val asset = Asset(
        id = "a", name = "a", price = 100.0, purchaseDate = LocalDate(2024, 1, 1),
        createdAt = Instant.fromEpochMilliseconds(0), updatedAt = Instant.fromEpochMilliseconds(0),
        iconName = "icon_01", localId = "a"
    )
    private val costs = listOf(ExtraCost("c", "a", "c", 20.0, LocalDate(2024, 1, 2)))

    @Test fun usageDaysCountBothEndsWithAFloorOfOne() {
        // Both ends count, so Jan 1 to Jan 10 is 10 days and the purchase day alone is 1.
        assertEquals(10, asset.getUsageDays(LocalDate(2024, 1, 10)))
        assertEquals(1, asset.getUsageDays(LocalDate(2024, 1, 1)))
        // A retire date before the purchase date would give a count below one; the result is
        // floored to 1.
        assertEquals(1, asset.copy(retireDate = LocalDate(2023, 12, 1)).getUsageDays(LocalDate(2024, 1, 10)))
    }

    @Test fun dailyCostTakesResalePriceOnlyOnRetiredAssets() {
        val today = LocalDate(2024, 1, 10)
        assertEquals(12.0, asset.getDailyCost(costs, today), 1e-9)
        assertEquals(12.0, asset.copy(resalePrice = 60.0).getDailyCost(costs, today), 1e-9)
        val retired = asset.copy(isActive = false, retireDate = LocalDate(2024, 1, 6), resalePrice = 60.0)
        // Retired on Jan 6 means 6 days; (120 - 60) / 6 = 10. With no resale price, 120 / 6 = 20.
        assertEquals(10.0, retired.getDailyCost(costs, today), 1e-9)
        assertEquals(20.0, retired.copy(resalePrice = null).getDailyCost(costs, today), 1e-9)
    }

    @Test fun costPerUseIsZeroWhenCountingIsOffOrUnused() {
        // Returns 0 when usage counting is off or the count is 0; with counting on and 4 uses, 120
        // / 4 = 30.
        assertEquals(0.0, asset.copy(usageCount = 4).getCostPerUse(costs), 0.0)
        assertEquals(0.0, asset.copy(isUsageCount = true).getCostPerUse(costs), 0.0)
        assertEquals(30.0, asset.copy(isUsageCount = true, usageCount = 4).getCostPerUse(costs), 1e-9)
        // A resale price of 500 is above the 120 cost, so the cost per use would be negative; the
        // result is 0.
        assertEquals(0.0, asset.copy(isUsageCount = true, usageCount = 4, isActive = false, resalePrice = 500.0).getCostPerUse(costs), 0.0)
    }
}
