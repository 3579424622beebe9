/*
 * Places the add-asset save button in a full-width Surface with an 8 dp shadow. It builds an
 * AddAssetScreenSurfaceInner from every parameter it receives and calls that instance's composable
 * invoke() straight away. The form's values, error messages and the membership-dialog flag all
 * live in the caller's MutableState objects, so the inner class reads and writes the same state
 * the rest of the screen draws. Edit mode, membership status and the current asset count travel
 * with that state, because the save logic uses them to pick between saving and showing the
 * membership dialog.
 */
package com.dorvomex.assets.ld.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.model.ExtraCost
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate

@Composable
internal fun AddAssetScreenSurface(
    isEditMode: Boolean,
    isMemberActive: Boolean,
    assetCount: Int,
    onNavigateBack: () -> Unit,
    backgroundScope: CoroutineScope,
    assetId: String?,
    viewModel: AssetsViewModel,
    context: Context,
    nameState: MutableState<String>,
    nameErrorState: MutableState<String?>,
    priceState: MutableState<String>,
    priceErrorState: MutableState<String?>,
    showMembershipLimitDialogState: MutableState<Boolean>,
    purchaseDateState: MutableState<LocalDate>,
    iconNameState: MutableState<String>,
    isActiveState: MutableState<Boolean>,
    retireDateState: MutableState<LocalDate?>,
    resalePriceState: MutableState<String>,
    noteState: MutableState<String>,
    hasDailyPriceState: MutableState<Boolean>,
    dailyPriceState: MutableState<String>,
    selectedCategoryIdState: MutableState<String?>,
    isUsageCountState: MutableState<Boolean>,
    usageCountState: MutableState<Int>,
    hasWarrantyState: MutableState<Boolean>,
    warrantyDateState: MutableState<LocalDate?>,
    extraCostsState: MutableState<List<ExtraCost>>,
    assetImageUrisState: MutableState<List<String>>,
    assetImageUriState: MutableState<String?>
) {
    // A new inner instance is built on each recomposition. It holds only references, so no form
    // data is lost when it is replaced.
    Surface(modifier = Modifier.fillMaxWidth(), shadowElevation = 8.dp) {
        // Arguments are positional and must follow the constructor's order exactly. Many of them
        // share a type, such as several MutableState<String> or MutableState<LocalDate?>. Swapping
        // two of these still compiles but saves values into the wrong fields.
        AddAssetScreenSurfaceInner(isEditMode,isMemberActive,assetCount,onNavigateBack,backgroundScope,assetId,viewModel,context,nameState,nameErrorState,priceState,priceErrorState,showMembershipLimitDialogState,purchaseDateState,iconNameState,isActiveState,retireDateState,resalePriceState,noteState,hasDailyPriceState,dailyPriceState,selectedCategoryIdState,isUsageCountState,usageCountState,hasWarrantyState,warrantyDateState,extraCostsState,assetImageUrisState,assetImageUriState)()
    }
}
