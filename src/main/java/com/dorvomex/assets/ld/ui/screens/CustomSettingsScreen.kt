/*
 * Presents four display settings from AppSettingsManager: two on/off switches and two choices of
 * amount precision, one for the home total and one for the asset list. Each value is collected
 * from the manager's flow, and each change is written back through a setter launched in the
 * screen's coroutine scope. The controls redraw only when the flow emits, so what is shown follows
 * the manager's flows rather than local state. SettingSwitchRow and AmountThresholdOptions hold no
 * state; each receives the current value and a callback.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.AppSettingsManager
import com.dorvomex.assets.ld.ui.components.BackTopAppBar
import kotlinx.coroutines.launch

/**
 * 自定义设置屏幕：宫格布局、纯白风格、首页与列表金额精度
 */
@Composable
fun CustomSettingsScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember avoids calling getInstance again on every recomposition.
    val settingsManager = remember { AppSettingsManager.getInstance(context) }
    // The initial values are the managers' own defaults.
    val useAdaptiveGrid by settingsManager.useAdaptiveGrid.collectAsState(initial = false)
    val useSimpleWhiteStyle by settingsManager.useSimpleWhiteStyle.collectAsState(initial = false)
    val homeTotalAmountThreshold by settingsManager.homeTotalAmountThreshold.collectAsState(initial = 1)
    val assetListAmountThreshold by settingsManager.assetListAmountThreshold.collectAsState(initial = 0)

    Scaffold(
        topBar = {
            BackTopAppBar("自定义设置", onNavigateBack)
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                SettingSwitchRow("宫格布局", useAdaptiveGrid) {
                    // Every setter is called in a launched coroutine from rememberCoroutineScope,
                    // so leaving the screen cancels a write that has not yet finished.
                    scope.launch { settingsManager.setUseAdaptiveGrid(it) }
                }
                SettingSwitchRow("纯白风格", useSimpleWhiteStyle) {
                    scope.launch { settingsManager.setUseSimpleWhiteStyle(it) }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                AmountThresholdOptions("首页总额精度", homeTotalAmountThreshold) {
                    scope.launch { settingsManager.setHomeTotalAmountThreshold(it) }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                AmountThresholdOptions("资产列表金额精度", assetListAmountThreshold) {
                    scope.launch { settingsManager.setAssetListAmountThreshold(it) }
                }
            }
        }
    }
}

@Composable
private fun SettingSwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is toggleable and the Switch gets a null onCheckedChange. One tap anywhere on
    // the row therefore flips the value once, and the switch only displays it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * formatAmount reads threshold 0 as "10万以上显示万" and any other value as "100万以上显示万".
 */
@Composable
private fun AmountThresholdOptions(title: String, threshold: Int, onSelect: (Int) -> Unit) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // Only two values are ever written from here, 0 and 1.
        listOf(0 to "10万以上显示万", 1 to "100万以上显示万").forEach { (value, label) ->
            val selected = if (value == 0) threshold == 0 else threshold != 0
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = selected, onClick = { onSelect(value) }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // As with the switch, the RadioButton has a null onClick so that the selectable
                // row handles the tap.
                RadioButton(selected = selected, onClick = null)
                Text("$title：$label", style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
