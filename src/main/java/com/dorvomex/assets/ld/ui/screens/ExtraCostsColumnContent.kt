/*
 * Renders a Compose block from a snapshot State list of ExtraCost: a header row with a title and
 * the summed amount, then one row per cost with its name, formatted amount and a delete button.
 * Because extraCostsState.value is read during composition, the content recomposes whenever that
 * State gets a new list. Each delete tap launches a coroutine on the supplied scope that passes
 * that row's cost to viewModel.deleteExtraCost.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorvomex.assets.ld.data.model.ExtraCost
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel

import java.text.NumberFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card content listing the extra costs with their total, and a delete button per entry.
 */
internal class ExtraCostsColumnContent(
    private val currencyFormat: NumberFormat,
    private val extraCostsState: State<List<ExtraCost>>,
    private val scope: CoroutineScope,
    private val viewModel: AssetsViewModel
) {
    /**
     * A member extension on ColumnScope, so it can only be called with this instance in scope and
     * from inside a ColumnScope receiver, for example within with(content) { Content() } in a
     * Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "附加费用",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The sum starts at 0.0, so an empty list still shows a formatted zero total;
                // amounts 12.5 and 7.5 give 20.0, formatted by currencyFormat.
                var total = 0.0
                for (cost in extraCostsState.value) {
                    total += cost.amount
                }
                Text(
                    text = "总计：" + currencyFormat.format(total),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Rows follow list order and are not keyed, so each row's identity in composition is
            // its position.
            for (cost in extraCostsState.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1.0f) gives the text column all the width left over, which keeps the
                    // icon button at the row's right edge.
                    Column(modifier = Modifier.weight(1.0f)) {
                        Text(
                            text = cost.name,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = currencyFormat.format(cost.amount),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    IconButton(
                        onClick = {
                            scope.launch {
                                // The lambda captures this iteration's cost, so each button
                                // deletes its own entry. Every tap launches a new coroutine.
                                viewModel.deleteExtraCost(cost)
                            }
                        }
                    ) {
                        // With a null contentDescription, accessibility services get no label for
                        // this button.
                        Icon(Icons.Default.Delete, contentDescription = null)
                    }
                }
            }
        }
    }
}
