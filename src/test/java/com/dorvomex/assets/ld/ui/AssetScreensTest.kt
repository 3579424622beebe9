/*
 * Drives the asset screens of MainActivity end to end against TestBackend, checking both what the
 * screens show and the rows the server stores. An outer rule signs in before the compose rule
 * launches the activity; seed adds assets before the first screen reads them. The private helpers
 * poll with Robolectric's main looper advanced, scroll nodes into view and fill fields by label.
 * The tests cover add, edit, usage counts, favourites, retiring, extra costs, search, filtering
 * and sorting, categories and the member limit. Server values are compared as strings, as the JSON
 * rows hold them.
 */
package com.dorvomex.assets.ld.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dorvomex.assets.ld.AssetsApplication
import com.dorvomex.assets.ld.MainActivity
import com.dorvomex.assets.ld.TestBackend
import com.dorvomex.assets.ld.data.AppDatabaseModule
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.ui.screens.getToday
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.NumberFormat
import java.time.Duration
import java.util.Locale
import java.util.UUID

/**
 * The asset screens on MainActivity, signed in on the backend replacement. The date picker's dropdown
 * menus don't settle under Robolectric on a taller screen, so only tests that don't open it take one.
 */
@RunWith(RobolectricTestRunner::class)
class AssetScreensTest {
    private val app = ApplicationProvider.getApplicationContext<AssetsApplication>()
    private var email = ""
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            TestBackend.dropRemoteRepositories()
            email = TestBackend.signIn(app)
        }
    }).around(compose)

    private val server get() = TestBackend.server
    /**
     * Formats amounts the way the screens do, so expected text such as money.format(100.0) matches
     * the cards.
     */
    private val money = NumberFormat.getCurrencyInstance(Locale.CHINA)

    /**
     * Each poll advances Robolectric's main looper by 50 ms, so queued and delayed main-thread
     * work runs between checks; gives up after 15 s.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits until the home title shows and the scrollable list can scroll a card containing name
     * into view; runCatching turns a missing node into another poll instead of a failure.
     */
    private fun onHome(name: String) = waitUntil {
        shows("我的资产") && runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name, substring = true)) }.isSuccess
    }
    private fun click(text: String) = click(hasText(text))
    /**
     * Waits until at least one node matches, tries to scroll the first one into view (which fails
     * harmlessly outside a scrollable container), then clicks it.
     */
    private fun click(matcher: SemanticsMatcher) {
        waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodes(matcher).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    /** Clicks through the node's semantics, for nodes drawn outside the small test screen. */
    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Matches the editable field by its label; performTextInput adds text to what is already
     * there, which is why the edit test clears the field first.
     */
    private fun type(label: String, text: String) {
        val field = compose.onNode(hasText(label) and hasSetTextAction())
        runCatching { field.performScrollTo() }
        field.performTextInput(text)
    }

    /**
     * Returns null for a missing key or a JSON null; the screens' values come back as strings such
     * as "1200.00".
     */
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull
    /**
     * Null until an asset of that name reaches the server, so callers poll on it.
     */
    private fun serverAsset(name: String) = server.assets(email).firstOrNull { it.str("name") == name }

    /**
     * Passing usageCount turns on usage counting with that count; leaving it null keeps counting
     * off at 0. The purchase date defaults to today.
     */
    private fun asset(name: String, price: Double, purchaseDate: LocalDate = getToday(), isActive: Boolean = true, usageCount: Int? = null) =
        Clock.System.now().let { now ->
            Asset(UUID.randomUUID().toString(), name, price, purchaseDate, now, now, "icon_01", isActive = isActive,
                localId = UUID.randomUUID().toString(), isUsageCount = usageCount != null, usageCount = usageCount ?: 0)
        }

    /** Adds assets through the app's repository, before the activity shows them. */
    private fun seed(vararg assets: Asset) = TestBackend.insertAssets(app, *assets)

    /**
     * Waits for the card on home, opens it and waits for the detail page's price section.
     */
    private fun openAsset(name: String) {
        onHome(name)
        click(name)
        waitUntil { shows("价格信息") }
    }

    /**
     * Opens the add form and fills name and price, leaving save to the caller so extra fields can
     * be filled first.
     */
    private fun openForm(name: String, price: String) {
        click(hasContentDescription("添加资产"))
        type("资产名称", name)
        type("购买价格", price)
    }

    @Test fun addTwoAssetsThroughTheFormAndRejectAnEmptyName() {
        runBlocking {
            AppDatabaseModule.getCategoryRepository(app)
                .insertCategory(Category(UUID.randomUUID().toString(), "数码", "icon_02", localId = UUID.randomUUID().toString()))
        }
        waitUntil { server.categories(email).isNotEmpty() }
        click(hasContentDescription("添加资产"))
        // Saving with an empty name only shows the validation message; the form stays open for the
        // next steps.
        click("保存")
        compose.onNodeWithText("资产名称不能为空").assertExists()
        type("资产名称", "相机")
        type("购买价格", "1200")
        click("选择图标")
        click(hasContentDescription("icon_05"))
        click("选择日期")
        click(hasContentDescription("上个月"))
        click("1")
        tap("确定")
        tap("数码")
        click("保存")
        openForm("耳机", "300")
        click("保存")
        onHome("相机")
        onHome("耳机")
        waitUntil { serverAsset("相机") != null && serverAsset("耳机") != null }
        val camera = serverAsset("相机")!!
        // Takes the first of this month and subtracts a month: for example 2024-03-15 becomes
        // 2024-03-01, then 2024-02-01, and January rolls back into December of the year before.
        val firstOfLastMonth = LocalDate(getToday().year, getToday().monthNumber, 1).minus(1, DateTimeUnit.MONTH)
        // The server holds the price with two decimals, the chosen icon name, the ISO purchase
        // date and the id of the only category.
        assertEquals(
            listOf("1200.00", "icon_05", firstOfLastMonth.toString(), server.categories(email).single().str("id")),
            listOf(camera.str("price"), camera.str("icon_name"), camera.str("purchase_date"), camera.str("category_id"))
        )
        assertEquals(2, server.assets(email).size)
    }

    @Test fun editedPriceShowsOnTheCardAndTheServer() {
        seed(asset("相机", 1200.0))
        openAsset("相机")
        click(hasContentDescription("编辑"))
        // Waits until the form shows the old price before clearing it, so the clearing acts on the
        // filled field.
        waitUntil { shows("1200.0") }
        // Cleared first because typing appends; otherwise the field would read "1200.0999".
        compose.onNode(hasText("购买价格") and hasSetTextAction()).performTextClearance()
        type("购买价格", "999")
        click("保存修改")
        waitUntil { serverAsset("相机")?.str("price") == "999.00" }
        click(hasContentDescription("返回"))
        // The card shows the new amount once the server has stored "999.00".
        onHome("¥999")
    }

    @Test fun detailShowsTheDailyCostAndTheUsageButtonsChangeTheCount() {
        // 1000 over the 10 days from nine days ago to today, counted inclusively
        seed(asset("跑步机", 1000.0, purchaseDate = getToday().minus(9, DateTimeUnit.DAY), usageCount = 5))
        openAsset("跑步机")
        // 1000 over 10 days is 100 a day, formatted in yuan.
        compose.onNodeWithText(money.format(100.0)).assertExists()
        // "-1" takes one use off; the undo button puts it back
        click(hasContentDescription("-1"))
        // Both the count on the detail page and usage_count on the server must drop to 4.
        waitUntil { shows("4次") && serverAsset("跑步机")?.str("usage_count") == "4" }
        click(hasContentDescription("-1.1"))
        waitUntil { shows("5次") && serverAsset("跑步机")?.str("usage_count") == "5" }
    }

    @Config(qualifiers = "w400dp-h1200dp")
    @Test fun favouriteShowsUnderTheFavouriteFilter() {
        seed(asset("吉他", 800.0), asset("钢琴", 9000.0))
        openAsset("吉他")
        click(hasContentDescription("收藏"))
        // The server stores the favourite flag as "1".
        waitUntil { serverAsset("吉他")?.str("is_favorite") == "1" }
        click(hasContentDescription("返回"))
        tap("收藏中")
        waitUntil { shows("吉他") && !shows("钢琴") }
    }

    @Test fun retiringWithAResalePriceChangesTheStatus() {
        seed(asset("相机", 1200.0))
        openAsset("相机")
        click("退役")
        type("转卖价格", "200")
        tap("确定")
        // The status text changes to the sold prefix and is_active becomes "0" on the server.
        waitUntil { shows("已出售 · ") && serverAsset("相机")?.str("is_active") == "0" }
        assertEquals("200.00", serverAsset("相机")?.str("resale_price"))
    }

    @Test fun extraCostAddedOnTheFormShowsInTheDetailAndTheTotal() {
        openForm("汽车", "1000")
        type("费用名称", "保险")
        type("费用金额", "80")
        click("添加费用")
        type("费用名称", "保养")
        type("费用金额", "50")
        click("添加费用")
        // The first delete button belongs to the first cost added, so only the second one remains.
        compose.onAllNodesWithContentDescription("删除费用").onFirst().performScrollTo().performClick()
        click("保存")
        // The costs are saved once the asset has its server id; the detail reads them when it opens.
        waitUntil {
            // The asset's server id is an integer that the extra-cost lookup needs; the wait ends
            // only when that asset's costs are exactly the remaining one.
            val id = serverAsset("汽车")?.str("id")?.toInt()
            id != null && server.extraCosts(email, id).map { it.str("name") } == listOf("保养")
        }
        openAsset("汽车")
        waitUntil { shows("保养") && shows("总成本") }
        compose.onNodeWithText("保险").assertDoesNotExist()
        // The total is 1000 + 50 = 1050; the removed cost of 80 is not counted.
        compose.onAllNodes(hasText(money.format(1050.0))).onFirst().assertExists()
    }

    @Test fun searchFindsAnAssetByPartOfItsName() {
        seed(asset("索尼相机", 3000.0), asset("苹果耳机", 1500.0))
        click(hasContentDescription("搜索"))
        compose.onNodeWithText("搜索资产名称").performTextInput("相机")
        waitUntil { shows("索尼相机") }
        // Only the asset whose name contains the query stays listed.
        compose.onNodeWithText("苹果耳机", substring = true).assertDoesNotExist()
    }

    @Config(qualifiers = "w400dp-h1200dp")
    @Test fun statusFilterAndPriceSortOrderTheCards() {
        seed(asset("书架", 300.0), asset("台灯", 100.0), asset("旧电脑", 200.0, isActive = false))
        // The top edge in root coordinates; a smaller value means higher on screen.
        // fetchSemanticsNode fails if more than one node matches.
        fun top(name: String) = compose.onNode(hasText(name, substring = true)).fetchSemanticsNode().boundsInRoot.top
        waitUntil { shows("书架") && shows("台灯") && shows("旧电脑") }
        tap("使用中")
        // The in-use filter hides the inactive asset.
        waitUntil { !shows("旧电脑") }
        // 金额 starts descending; the order button turns it ascending
        tap("金额")
        // Descending by amount puts 300 above 100.
        waitUntil { top("书架") < top("台灯") }
        compose.onNodeWithContentDescription("降序").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil { top("台灯") < top("书架") }
    }

    @Config(qualifiers = "w400dp-h1200dp")
    @Test fun categoryIsCreatedAssignedFilteredAndDeleted() {
        seed(asset("相机", 1200.0), asset("耳机", 300.0))
        click("Settings")
        click("分类管理")
        click(hasContentDescription("添加分类"))
        type("分类名称", "数码")
        // Selecting the asset in the category form assigns the new category to it on save.
        click("相机")
        click("保存")
        waitUntil { shows("分类管理") && serverAsset("相机")?.str("category_id") != null }
        // The asset's category_id must equal the id of the only server category.
        assertEquals(server.categories(email).single().str("id"), serverAsset("相机")?.str("category_id"))
        click(hasContentDescription("返回"))
        click("Home")
        tap("数码")
        waitUntil { shows("相机") && !shows("耳机") }
        click("Settings")
        click("分类管理")
        click(hasContentDescription("删除分类"))
        waitUntil { shows("暂无分类") && server.categories(email).isEmpty() }
    }

    @Config(qualifiers = "w400dp-h1200dp")
    @Test fun aNonMemberWithTenAssetsGetsTheLimitDialogAndAMemberSavesThe11th() {
        // Seeds ten assets, the number the free profile text allows; waiting for the last one
        // makes sure all ten are listed before the eleventh is tried.
        seed(*Array(10) { asset("资产$it", 10.0) })
        onHome("资产9")
        openForm("第十一个", "10")
        click("保存")
        waitUntil { shows("会员限制") }
        tap("我知道了")
        // The rejected save did not reach the server.
        assertEquals(10, server.assets(email).size)

        // Membership with no end date, which the profile then shows as 永久会员.
        server.setMember(email, null)
        click(hasContentDescription("返回"))
        click("Settings") // the profile page reads membership again from the server
        waitUntil { shows("永久会员") }
        click("Home")
        openForm("第十一个", "10")
        click("保存")
        waitUntil { serverAsset("第十一个") != null }
        assertEquals(11, server.assets(email).size)
    }
}
