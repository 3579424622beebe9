/*
 * Renders one asset as a tappable rounded card and formats the yuan amounts shown on it. AssetCard
 * reads two app settings as flows: the plain white style switch and the amount threshold. It takes
 * the total price, the per-use or per-day cost and the usage figure from the asset and from the
 * caller's extraCosts, usageDays and dailyCost. It then picks colors from the style and the
 * asset's favorite or active state, and lays the same data out as either a compact vertical grid
 * cell or a horizontal list row. Each price text passes through formatAmount, which switches to a
 * ten-thousand unit above the threshold the setting selects.
 */
package com.dorvomex.assets.ld.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvomex.assets.ld.data.AppSettingsManager
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.ExtraCost

/**
 * 格式化金额显示
 * @param amount 金额
 * @param threshold 0=10万，1=100万以上显示万
 */
fun formatAmount(amount: Double, threshold: Int = 0): String {
    // Only 0 selects the lower limit of 100000; any other value, not just 1, selects 1000000.
    val thresholdValue = if (threshold == 0) 100000.0 else 1000000.0
    // At or above the limit the amount is divided by 10000 and rounded to one decimal, so 123456.0
    // with threshold 0 gives "¥12.3万". With threshold 1 the same amount stays below the limit and
    // is formatted by the branch below as "¥123456".
    return if (amount >= thresholdValue) {
        // 大于等于阈值：显示为 X.X万
        val inTenThousand = amount / 10000.0
        "¥${String.format("%.1f", inTenThousand)}万"
    } else {
        // 小于阈值：显示为整数或最多两位小数
        val intPart = amount.toInt()
        // toInt truncates, so a fractional part under 0.01 is dropped, e.g. 12.005 shows as "¥12".
        // Otherwise the two-decimal text has trailing zeros and then a bare point stripped: 12.50
        // becomes "12.5", and 9.999 rounds to "10.00", then "10.", then "10".
        if (amount - intPart < 0.01) {
            // 基本是整数，显示为整数
            "¥$intPart"
        } else {
            // 有小数，最多保留两位小数
            val formatted = String.format("%.2f", amount).trimEnd('0').trimEnd('.')
            "¥$formatted"
        }
    }
}

/**
 * 资产卡片（渐变美化版 + 纯白美化版）
 * 
 * @param asset 资产数据
 * @param extraCosts 附加开销列表（用于计算总价）
 * @param usageDays 使用天数
 * @param dailyCost 日均
 * @param onClick 点击回调
 * @param modifier 修饰符
 * @param isGridMode 是否为宫格模式（更紧凑的布局）
 */
@Composable
fun AssetCard(
    asset: Asset,
    extraCosts: List<ExtraCost> = emptyList(),
    usageDays: Int,
    dailyCost: Double,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isGridMode: Boolean = false
) {
    // The context is captured once for both the settings lookup and the drawable lookups further
    // down.
    val context = LocalContext.current
    // remember keeps the same manager across recompositions instead of calling getInstance on
    // every frame.
    val settingsManager = remember { AppSettingsManager.getInstance(context) }
    // Until each flow emits, the card draws with the initial values: gradient style and threshold
    // 0 (the 100000 limit). It then recomposes when the stored values arrive.
    val useSimpleWhiteStyle by settingsManager.useSimpleWhiteStyle.collectAsState(initial = false)
    val assetListAmountThreshold by settingsManager.assetListAmountThreshold.collectAsState(initial = 0)
    val colorScheme = MaterialTheme.colorScheme
    
    // 计算总价
    val totalPrice = asset.getTotalPrice(extraCosts)
    
    // 根据计数方式确定日均成本的单位
    val costPerUsage = if (asset.isUsageCount) {
        // In usage-count mode the per-use cost comes from the asset and its extra costs, and the
        // caller's dailyCost is ignored.
        asset.getCostPerUse(extraCosts)
    } else {
        // In day mode the cost is taken as passed in, so the caller owns how it relates to
        // usageDays.
        dailyCost
    }
    // The cost unit and the usage unit below both come from isUsageCount, so the number on the
    // card and its price suffix always describe the same kind of unit.
    val costUnit = if (asset.isUsageCount) "次" else "天"
    
    // 根据计数方式确定使用量的单位
    val usageCountUnit = if (asset.isUsageCount) "次" else "天"
    
    // 根据计数方式选择显示的值
    val usageValue = if (asset.isUsageCount) {
        // Usage-count assets show their stored count; the caller's usageDays is only used in day
        // mode.
        asset.usageCount
    } else {
        usageDays
    }
    
    // 美化配置（根据风格切换）
    val (cardBackgroundColor, textColor, gradientColors) = remember(
        useSimpleWhiteStyle,
        asset.isFavorite,
        asset.isActive,
        colorScheme
    ) {
        // The Triple is (background, text color, gradient). Exactly one of background and gradient
        // is non-null, depending on the style. The block reruns only when one of its four keys
        // changes.
        if (useSimpleWhiteStyle) {
            // 纯白美化：使用统一的表面色
            val surfaceColor = colorScheme.surface
            // Text uses onSurface so it contrasts with the surface background in both light and
            // dark color schemes.
            val onSurfaceColor = colorScheme.onSurface
            // A null gradient here tells the background step below to paint a solid color.
            Triple<Color?, Color, List<Color>?>(surfaceColor, onSurfaceColor, null)
        } else {
            // 渐变美化：按状态选择渐变色
            val colors = if (asset.isFavorite) {
                // 收藏：暖色渐变（金黄 → 琥珀）
                listOf<Color>(
                    Color(0xFFECBF58),   // 金黄
                    Color(0xFFDBA642)    // 琥珀
                )
            } else if (!asset.isActive) {
                // 闲置：冷色渐变（石板灰 → 岩石灰）
                listOf<Color>(
                    Color(0xFF8C939E),   // 石板灰
                    Color(0xFF757B87)    // 岩石灰
                )
            } else {
                // 使用中：清新薄荷渐变
                listOf<Color>(
                    Color(0xFF3DC698),   // 薄荷绿
                    Color(0xFF27AF75)    // 深薄荷绿
                )
            }
            // The order of the branches gives favorite priority: an asset that is both a favorite
            // and idle gets the gold gradient. Text is white on all three gradients.
            Triple<Color?, Color, List<Color>?>(null, Color.White, colors)
        }
    }
    
    // 根据模式调整尺寸
    val iconSize = if (isGridMode) 32.dp else 40.dp  // 宫格模式图标更小
    // Grid cells pad 12dp on all sides, while list rows pad 16dp horizontally and 12dp vertically.
    // Every size below shrinks in grid mode.
    val cardPadding = if (isGridMode) PaddingValues(12.dp) else PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    val nameFontSize = if (isGridMode) 16.sp else 18.sp
    val priceFontSize = if (isGridMode) 12.sp else 14.sp
    val usageFontSize = if (isGridMode) 20.sp else 24.sp  // 宫格模式字体更小
    val usageUnitFontSize = if (isGridMode) 12.sp else 14.sp
    val cornerRadius = if (isGridMode) 16.dp else 24.dp  // 宫格模式圆角更小
    
    // The order of the modifiers matters. The shadow comes before the clip so it is drawn outside
    // the rounded edge. The clip comes before the background and clickable so both the fill and
    // the ripple stay rounded. Padding comes last so the content is inset while the color and
    // touch area fill the whole card.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .let {
                // Only the plain white style casts a shadow, because a white card on a light
                // screen would otherwise have no visible edge; gradient cards rely on their color.
                if (useSimpleWhiteStyle) {
                    it.shadow(
                        elevation = 12.dp,
                        shape = RoundedCornerShape(cornerRadius),
                        ambientColor = Color.Black.copy(alpha = 0.25f),
                        spotColor = Color.Black.copy(alpha = 0.35f)
                    )
                } else {
                    it
                }
            }
            .clip(RoundedCornerShape(cornerRadius))
            .then(
                if (useSimpleWhiteStyle && cardBackgroundColor != null) {
                    // The solid surface color for the plain white style.
                    Modifier.background(cardBackgroundColor)
                } else if (!useSimpleWhiteStyle && gradientColors != null) {
                    // The gradient runs from the first color on the left to the second on the
                    // right.
                    Modifier.background(Brush.horizontalGradient(gradientColors))
                } else {
                    Modifier
                }
            )
            .clickable(onClick = onClick)
            .padding(cardPadding),
        contentAlignment = Alignment.TopStart
    ) {
        // Both branches show the same values; only their arrangement, sizes and typography differ.
        if (isGridMode) {
            // 宫格模式：垂直布局
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 第一行：图标 + 次数
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween  // 图标和次数分别靠左和靠右
                ) {
                    // 根据图标名查找 drawable 资源
                    val iconDrawableId = remember(asset.iconName) {
                        // getIdentifier returns 0 when no drawable has that name. Any exception is
                        // also turned into 0, so a bad icon name falls back to the placeholder
                        // instead of crashing. The lookup reruns only when iconName changes.
                        try {
                            context.resources.getIdentifier(asset.iconName, "drawable", context.packageName)
                        } catch (e: Exception) {
                            0  // 没有图标
                        }
                    }
                    
                    // 图标容器 - 宫格模式更紧凑
                    Box(
                        modifier = Modifier.size(iconSize),
                        contentAlignment = Alignment.Center
                    ) {
                        // A non-zero id is trusted to be a drawable; 0 shows a "?" in the card's
                        // text color.
                        if (iconDrawableId != 0) {
                            Image(
                                painter = painterResource(id = iconDrawableId),
                                contentDescription = asset.iconName,
                                modifier = Modifier.size(iconSize),
                                contentScale = ContentScale.Fit
                            )
                        } else {
                            // 没有图标，显示占位符
                            Text(
                                text = "?",
                                color = textColor,
                                style = MaterialTheme.typography.displaySmall,
                                fontSize = 16.sp
                            )
                        }
                    }
                    
                    // 次数区域（右上角）- 宫格模式更紧凑
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The number and its unit sit in their own Row, so SpaceBetween in the
                        // outer row pushes them together to the right edge.
                        Text(
                            text = "$usageValue",
                            style = MaterialTheme.typography.headlineMedium,
                            color = textColor,
                            fontWeight = FontWeight.Bold,
                            fontSize = usageFontSize
                        )
                        // The unit text is a secondary color: onSurfaceVariant in plain white
                        // style, or the white text at 90% alpha on gradients.
                        Text(
                            text = usageCountUnit,
                            style = if (useSimpleWhiteStyle) {
                                // The color and size are put into a copy of the style rather than
                                // passed as parameters, so they replace the typography's own
                                // values.
                                MaterialTheme.typography.bodySmall.copy(
                                    color = colorScheme.onSurfaceVariant,
                                    fontSize = usageUnitFontSize
                                )
                            } else {
                                // At 0.9 alpha the unit is slightly dimmer than the bold number on
                                // the gradient.
                                MaterialTheme.typography.bodySmall.copy(
                                    color = textColor.copy(alpha = 0.9f),
                                    fontSize = usageUnitFontSize
                                )
                            },
                            modifier = Modifier.padding(start = 2.dp)
                        )
                    }
                }
                
                // 第二行：名称
                Text(
                    text = asset.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = textColor,
                    fontWeight = FontWeight.Bold,
                    fontSize = nameFontSize,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                
                // 第三行：价格信息 - 宫格模式更紧凑
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // 总价（左侧）
                    Text(
                        text = formatAmount(totalPrice, assetListAmountThreshold),
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (useSimpleWhiteStyle) colorScheme.onSurfaceVariant else textColor.copy(alpha = 0.9f),
                        fontSize = priceFontSize,
                        fontWeight = FontWeight.Medium
                    )
                    
                    // 日均/次（右侧）
                    Text(
                        text = "${formatAmount(costPerUsage, assetListAmountThreshold)}/$costUnit",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (useSimpleWhiteStyle) colorScheme.onSurfaceVariant else textColor.copy(alpha = 0.9f),
                        fontSize = priceFontSize
                    )
                }
            }
        } else {
            // 列表模式：水平布局
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // 根据图标名查找 drawable 资源
                val iconDrawableId = remember(asset.iconName) {
                    // The same lookup and fallback to 0 as in grid mode, remembered separately
                    // inside this branch.
                    try {
                        context.resources.getIdentifier(asset.iconName, "drawable", context.packageName)
                    } catch (e: Exception) {
                        0  // 没有图标
                    }
                }
                
                // 图标容器
                Box(
                    modifier = Modifier.size(iconSize),
                    contentAlignment = Alignment.Center
                ) {
                    // Unlike the grid cell, the list placeholder keeps the displaySmall default
                    // font size, which fits the larger 40dp icon box.
                    if (iconDrawableId != 0) {
                        Image(
                            painter = painterResource(id = iconDrawableId),
                            contentDescription = asset.iconName,
                            modifier = Modifier.size(iconSize),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        // 没有图标，显示占位符
                        Text(
                            text = "?",
                            color = textColor,
                            style = MaterialTheme.typography.displaySmall
                        )
                    }
                }
                
                // The fixed spacers on both sides and the weighted column between them let the
                // name and price take whatever width is left. A long name is then cut with an
                // ellipsis instead of pushing the usage figure off the card.
                Spacer(Modifier.width(12.dp))
                
                // 名字和价格区域（左侧）
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The name is limited to one line here, where the grid cell allows two.
                    Text(
                        text = asset.name,
                        style = MaterialTheme.typography.titleLarge,
                        color = textColor,
                        fontWeight = FontWeight.Bold,
                        fontSize = nameFontSize,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A small gap separates the bold name from the price line below it.
                    Spacer(Modifier.height(2.dp))
                    // Total and unit cost share one line, joined by a middle dot. For example, a
                    // total of 1999 and a daily cost of 5.4767 show as "¥1999 · ¥5.48/天". Both
                    // amounts use the same threshold setting.
                    Text(
                        text = "${formatAmount(totalPrice, assetListAmountThreshold)} · ${formatAmount(costPerUsage, assetListAmountThreshold)}/$costUnit",
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (useSimpleWhiteStyle) colorScheme.onSurfaceVariant else textColor.copy(alpha = 0.9f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = priceFontSize
                    )
                }
                
                // The same 12dp gap keeps the usage figure apart from the price text on the left.
                Spacer(Modifier.width(12.dp))
                
                // 次数区域（右侧）
                Row(
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 数字和单位横排显示
                    Text(
                        text = "$usageValue",
                        style = MaterialTheme.typography.headlineLarge,
                        color = textColor,
                        fontWeight = FontWeight.Bold,
                        fontSize = usageFontSize
                    )
                    // The unit uses bodyMedium here instead of the grid's bodySmall, and gets the
                    // same secondary color rule.
                    Text(
                        text = usageCountUnit,
                        style = if (useSimpleWhiteStyle) {
                            // The plain white style takes the theme's variant color, so the unit
                            // follows light and dark schemes.
                            MaterialTheme.typography.bodyMedium.copy(
                                color = colorScheme.onSurfaceVariant,
                                fontSize = usageUnitFontSize
                            )
                        } else {
                            // On gradients the unit is derived from the white text color at 90%
                            // alpha.
                            MaterialTheme.typography.bodyMedium.copy(
                                color = textColor.copy(alpha = 0.9f),
                                fontSize = usageUnitFontSize
                            )
                        },
                        modifier = Modifier.padding(start = 2.dp)
                    )
                }
            }
        }
    }
}
