/*
 * Renders the save button and runs the save flow when it is tapped. First it checks the name and
 * price and writes or clears an error message for each. Only if both checks pass does it either
 * open the membership-limit dialog or navigate back and start the save in the background. All form
 * state is owned by the caller and reached through the MutableState references held here.
 * saveAsset gets those state objects themselves rather than copies of their values. Because it
 * runs in backgroundScope after onNavigateBack, its lifetime is tied to that scope, not to this
 * button.
 */
package com.dorvomex.assets.ld.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.model.ExtraCost
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

internal class AddAssetScreenSurfaceInner(
    private val isEditMode: Boolean,
    private val isMemberActive: Boolean,
    private val assetCount: Int,
    private val onNavigateBack: () -> Unit,
    private val backgroundScope: CoroutineScope,
    private val assetId: String?,
    private val viewModel: AssetsViewModel,
    private val context: Context,
    private val nameState: MutableState<String>,
    private val nameErrorState: MutableState<String?>,
    private val priceState: MutableState<String>,
    private val priceErrorState: MutableState<String?>,
    private val showMembershipLimitDialogState: MutableState<Boolean>,
    private val purchaseDateState: MutableState<LocalDate>,
    private val iconNameState: MutableState<String>,
    private val isActiveState: MutableState<Boolean>,
    private val retireDateState: MutableState<LocalDate?>,
    private val resalePriceState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val hasDailyPriceState: MutableState<Boolean>,
    private val dailyPriceState: MutableState<String>,
    private val selectedCategoryIdState: MutableState<String?>,
    private val isUsageCountState: MutableState<Boolean>,
    private val usageCountState: MutableState<Int>,
    private val hasWarrantyState: MutableState<Boolean>,
    private val warrantyDateState: MutableState<LocalDate?>,
    private val extraCostsState: MutableState<List<ExtraCost>>,
    private val assetImageUrisState: MutableState<List<String>>,
    private val assetImageUriState: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = { save() },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(12.dp)
        ) { AddAssetScreenButtonContent(isEditMode) }
    }

    private fun save() {
        // Both checks always run, even when the first one fails. This way one tap updates both
        // error messages together.
        var hasError = false

        // isBlank also rejects names made only of whitespace, such as "   ". A valid name clears
        // any earlier error.
        if (nameState.value.isBlank()) {
            nameErrorState.value = "资产名称不能为空"; hasError = true
        } else {
            nameErrorState.value = null
        }

        // An empty or non-numeric price such as "" or "abc" parses to null and is rejected. "0"
        // passes, and "-1" fails the >= 0 check.
        val price = priceState.value.toDoubleOrNull()
        if (price == null || price < 0.0) {
            priceErrorState.value = "购买价格必须 >= 0"; hasError = true
        } else {
            priceErrorState.value = null
        }

        // price != null is already implied by !hasError, but the check smart-casts price to Double
        // for finalPrice.
        if (!hasError && price != null) {
            // Without an active membership, adding beyond 10 assets opens the membership dialog instead
            if (!isEditMode && !isMemberActive && assetCount >= 10) {
                // The return skips both navigation and saving. Edit mode never reaches this
                // check's dialog. For example, a non-member with assetCount 10 gets the dialog,
                // while one with assetCount 9 saves.
                showMembershipLimitDialogState.value = true; return
            }
            // Navigation happens before the launch, so the screen closes without waiting for the
            // save to finish.
            onNavigateBack()
            backgroundScope.launch {
                // Only the price is passed as an already-parsed value. Every other field is passed
                // as its state object.
                saveAsset(
                    isEditMode = isEditMode, assetId = assetId, viewModel = viewModel,
                    finalPrice = price, context = context,
                    nameState = nameState, purchaseDateState = purchaseDateState,
                    iconNameState = iconNameState, isActiveState = isActiveState,
                    retireDateState = retireDateState, resalePriceState = resalePriceState,
                    noteState = noteState, hasDailyPriceState = hasDailyPriceState, dailyPriceState = dailyPriceState,
                    selectedCategoryIdState = selectedCategoryIdState, isUsageCountState = isUsageCountState,
                    usageCountState = usageCountState, hasWarrantyState = hasWarrantyState,
                    warrantyDateState = warrantyDateState, extraCostsState = extraCostsState,
                    assetImageUrisState = assetImageUrisState, assetImageUriState = assetImageUriState
                )
            }
        }
    }
}
