/*
 * Renders the membership card on the profile screen as one composable, with every visual branch
 * chosen from the membership status string. The background gradient, star decoration, title,
 * subtitle, detail line and action button are each picked by their own comparisons against
 * "active", "permanent", "expired" and "none", so a change to the status values has to be made in
 * all of them. The user object is read only in the active branch, where the expiry timestamp is
 * parsed into a local date label and cached with remember. The single callback is wired to both
 * button variants, so the caller decides what a tap does.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.dorvomex.assets.ld.data.api.model.User

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * This is an extension on ColumnScope, so it can only be placed inside a Column, and the Box fills
 * whatever size the caller gives it. Only "active" and "permanent" get the gold styling, the star
 * and the member lines; any other string, including unknown values, gets the gray look and the
 * free-user text.
 */
@Composable
internal fun ColumnScope.AssetsProfileCardContent(
    membershipStatus: String,
    onNavigateToMembershipPayment: () -> Unit,
    currentUser: User?,
) {
    // The Box stacks its children in declaration order, so the star declared first sits under the
    // Row. The zIndex values 0 and 1 keep that layering even if the children are reordered.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(
                    brush =
                        if (membershipStatus == "active" || membershipStatus == "permanent") {
                            // 会员：金橙色渐变
                            Brush.horizontalGradient(
                                colors =
                                    listOf(
                                        Color(0xFFF39D0F),
                                        Color(0xFFC0610D),
                                    ),
                            )
                        } else {
                            // 非会员：灰色渐变
                            Brush.horizontalGradient(
                                colors =
                                    listOf(
                                        Color(0xFF757575),
                                        Color(0xFF9E9E9E),
                                    ),
                            )
                        },
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        // 背景装饰（仅会员用户，位于内容下层）
        if (membershipStatus == "active" || membershipStatus == "permanent") {
            // 使用 Star 图标作为背景
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier =
                    Modifier
                        .align(Alignment.CenterEnd)
                        .size(120.dp)
                        .padding(end = 20.dp)
                        .zIndex(0f),
                tint = Color.White.copy(alpha = 0.15f),
            )
        }

        // 内容在上层
        Row(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 20.dp)
                    .zIndex(1f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 左侧：会员信息
            Column(
                modifier = Modifier.weight(1f).padding(end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // 显示会员状态
                Text(
                    text =
                        when (membershipStatus) {
                            "active" -> "归物 Pro 会员"
                            "permanent" -> "归物 Pro 会员"
                            "expired" -> "会员已过期"
                            else -> "未开通会员"
                        },
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium,
                )

                // 永久会员和付费会员都显示"已开通会员"
                if (membershipStatus == "active" || membershipStatus == "permanent") {
                    // This line appears for both paid and permanent members, so those two statuses
                    // always show three text lines in the left column while every other status
                    // shows two.
                    Text(
                        text = "已开通会员",
                        color = Color(0xFFFFE0B2), // 浅橙色
                        fontSize = 13.sp,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // 显示会员日期或状态说明
                if (membershipStatus == "permanent") {
                    // 永久会员显示"尽情享用"
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Permanent members get no date at all; this row takes the place of the
                        // expiry line that active members get.
                        Text(
                            text = "永久会员",
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // The detail line uses the same light orange as the subtitle line above,
                        // so both secondary lines read as one group under the title.
                        Text(
                            text = "尽情享用",
                            color = Color(0xFFFFE0B2), // 浅橙色
                            fontSize = 13.sp,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else if (membershipStatus == "active") {
                    // 付费会员显示到期日期：yyyy年mm月dd日到期
                    val expiresText =
                        remember(currentUser?.member_expires_at) {
                            // remember is keyed on the raw expiry string, so parsing and the
                            // time-zone lookup run again only when that string changes. A device
                            // time-zone change on its own does not refresh the label. A null user
                            // or a null expiry skips parsing and falls through the elvis to
                            // "会员有效", which is the same text shown when parsing throws.
                            currentUser?.member_expires_at?.let { expiresAt ->
                                try {
                                    // 解析 ISO 8601 日期时间字符串为 Instant
                                    val instant = Instant.parse(expiresAt)

                                    // 尝试使用系统默认时区，如果失败则使用 UTC
                                    val timeZone =
                                        try {
                                            // kotlinx-datetime is given the JVM default zone id.
                                            // If it does not recognise that id, TimeZone.of throws
                                            // and the UTC fallback is used instead.
                                            TimeZone.of(java.util.TimeZone.getDefault().id)
                                        } catch (e: Exception) {
                                            // With the UTC fallback, the date shown can be one day
                                            // off from the device's local calendar date near
                                            // midnight.
                                            TimeZone.UTC
                                        }

                                    // 转换为本地日期时间
                                    val localDateTime = instant.toLocalDateTime(timeZone)

                                    // The date comes from the instant after conversion into the
                                    // chosen zone, not from the UTC date written in the string.
                                    // For example, an instant at 16:30 UTC on the last day of a
                                    // month, viewed in a UTC+8 zone, becomes 00:30 on the first of
                                    // the next month, so the label shows the next month and day 1.
                                    val year = localDateTime.year
                                    // Month and day are inserted without zero padding, so the
                                    // third month prints as 3, not 03, and single-digit days
                                    // likewise.
                                    val month = localDateTime.monthNumber // monthNumber is 1-12
                                    val day = localDateTime.dayOfMonth

                                    "${year}年${month}月${day}日到期"
                                } catch (e: Exception) {
                                    // 解析失败时显示默认文本
                                    "会员有效"
                                }
                            } ?: "会员有效"
                        }

                    // For active members with a parseable timestamp, this shows the year-month-day
                    // expiry label built above. Otherwise it shows the fallback text returned by
                    // the remember block, so the line is never empty.
                    Text(
                        text = expiresText,
                        color = Color(0xFFFFE0B2), // 浅橙色
                        fontSize = 13.sp,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // 非会员状态（none 或 expired）显示权益说明
                    Text(
                        text = "免费用户 · 最多添加10个资产和10条心愿单",
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 13.sp,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // 右侧按钮：有会员（permanent 或 active）显示续费按钮；没有会员或已过期显示开通会员按钮
            if (membershipStatus != "none" && membershipStatus != "expired") {
                // 有会员（永久或付费）：显示"续费"按钮，白底深灰色文字
                Button(
                    onClick = onNavigateToMembershipPayment,
                    modifier =
                        Modifier
                            .height(40.dp)
                            .widthIn(min = 110.dp),
                    shape = RoundedCornerShape(20.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color(0xFF424242),
                        ),
                ) {
                    // This branch is chosen by exclusion: any status other than "none" or
                    // "expired", including values not matched by the styling above, reaches the
                    // renew button. The styling, by contrast, uses an inclusive test for "active"
                    // or "permanent".
                    Text(
                        text = "续费",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                    )
                }
            } else {
                // 没有会员或已过期：显示"开通会员"按钮
                Button(
                    onClick = onNavigateToMembershipPayment,
                    modifier =
                        Modifier
                            .height(40.dp)
                            .widthIn(min = 110.dp),
                    shape = RoundedCornerShape(20.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Color(0xFF424242),
                        ),
                ) {
                    // Both buttons share size, shape, colours and callback, and differ only in
                    // label. The callback takes no arguments, so it is not told which label was
                    // shown or what the current status is.
                    Text(
                        text = "开通会员",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
