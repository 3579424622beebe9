/*
 * Renders one tappable user agreement row inside a settings column. Tapping it asks the system,
 * through the given context, to open the agreement web page with an ACTION_VIEW intent. The row
 * puts an info icon and a label at the start and a forward arrow at the end. The click handler is
 * remembered per context, so recompositions reuse the same lambda until the context changes.
 */
package com.dorvomex.assets.ld.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 高级设置内容 - 用户协议部分
 * @param context 上下文
 */
@Composable
internal fun ColumnScope.AdvancedSettingsAgreementContent(context: Context) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp, horizontal = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val agreementUrl = "https://app.example/agreement"
        // Keyed only on context because the address is a constant; a new context yields a new
        // handler that starts activities from that context.
        val onAgreementClick = remember(context) {
            {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(agreementUrl))
                // Any exception from startActivity, such as ActivityNotFoundException when no app
                // can view the page, is caught and dropped, so the tap does nothing instead of
                // crashing.
                try {
                    context.startActivity(intent)
                } catch (_: Exception) {
                }
            }
        }

        // clickable comes before padding, so the touch target and ripple cover the padded area as
        // well as the content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onAgreementClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Grouping icon and label in an inner row lets SpaceBetween treat them as one child,
            // pushing only the arrow to the far edge.
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = "用户协议",
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(16.dp))
                Text(
                    text = "用户协议",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium
                )
            }

            // This arrow only signals navigation; the click is handled by the whole outer row.
            Icon(
                imageVector = Icons.Default.ArrowForward,
                contentDescription = "进入",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
