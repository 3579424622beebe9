/*
 * Drives MainActivity under Robolectric through the insights screen's month and year totals and
 * through the wishlist's add, filter, edit, buy, unmark and delete flows, then checks what the
 * test backend stored. The rule chain signs in before the compose rule launches the activity, so
 * each test starts signed in and has email set. Every action first waits up to 15 seconds for a
 * matching semantics node, because screens fill in after asynchronous loads. Amounts are compared
 * as text made by a Locale.CHINA currency formatter.
 */
package com.dorvomex.assets.ld.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dorvomex.assets.ld.AssetsApplication
import com.dorvomex.assets.ld.MainActivity
import com.dorvomex.assets.ld.TestBackend
import com.dorvomex.assets.ld.data.model.Asset
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID

/** Statistics and wishlist screens on MainActivity, signed in on the backend replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class WishlistScreensTest {
    private val app = ApplicationProvider.getApplicationContext<AssetsApplication>()
    private var email = ""
    // A standard test dispatcher resumes the screens' coroutines on the main thread, as the app's
    // own dispatcher does, so navigation after a network call runs where it must.
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * The outer rule runs first, so sign-in finishes and email is filled before the compose rule
     * starts MainActivity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain
        .outerRule(object : ExternalResource() { override fun before() { email = TestBackend.signIn(app) } })
        .around(compose)

    private val server get() = TestBackend.server
    private val yuan = NumberFormat.getCurrencyInstance(Locale.CHINA)

    /**
     * Polls until the matcher finds at least one node (gone = false) or none (gone = true),
     * because isEmpty() must equal gone; waitUntil throws after 15 000 ms.
     */
    private fun waitFor(matcher: SemanticsMatcher, gone: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() == gone
    }

    /**
     * Substring matching, so "相机" is also satisfied by any longer text that contains it.
     */
    private fun waitFor(text: String, gone: Boolean = false) = waitFor(hasText(text, substring = true), gone)

    /**
     * Clicks only the first match, so duplicate nodes with the same text don't fail the click.
     */
    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        compose.onAllNodes(matcher).onFirst().performClick()
    }

    /**
     * Exact text plus a click action, unlike waitFor(text), which matches substrings.
     */
    private fun click(text: String) = click(hasText(text) and hasClickAction())

    /**
     * The label is part of a text field's semantics text, so this finds the field by its label;
     * replacement overwrites any prefilled value.
     */
    private fun type(label: String, value: String) {
        val field = hasSetTextAction() and hasText(label)
        waitFor(field)
        compose.onNode(field).performTextReplacement(value)
    }

    /**
     * Fresh random ids for each call, with created and updated both set to the same instant.
     */
    private fun asset(name: String, price: Double, date: LocalDate) = Clock.System.now().let { now ->
        Asset(UUID.randomUUID().toString(), name, price, date, now, now, "icon_01", localId = UUID.randomUUID().toString())
    }

    @Test fun monthViewShowsEachMonthAndYearViewSumsThem() {
        TestBackend.insertAssets(
            app, asset("台灯", 100.0, LocalDate(2024, 3, 10)), asset("椅子", 250.0, LocalDate(2024, 5, 20)),
            asset("书桌", 1000.0, LocalDate(2023, 12, 1))
        )
        click("Insights")
        click("月")
        click("2024年3月")
        waitFor(yuan.format(100.0))
        compose.onNodeWithText(yuan.format(250.0)).assertDoesNotExist()
        click("2024年5月")
        waitFor(yuan.format(250.0))
        compose.onNodeWithText(yuan.format(100.0)).assertDoesNotExist()
        click("年")
        click("2024年")
        // The 2024 total is 100 + 250 = 350; the 1000 from December 2023 is left out.
        waitFor(yuan.format(350.0))
    }

    @Test fun addFilterEditBuyUndoAndDeleteWishes() {
        click("Wishlist")
        click(hasContentDescription("添加心愿"))
        // Saving an empty form must show the missing-name message instead of closing.
        click("保存")
        waitFor("请输入心愿名称")
        type("名称", "相机")
        type("价格", "3000")
        click("保存")
        waitFor("相机")

        click(hasContentDescription("添加心愿"))
        type("名称", "耳机")
        type("价格", "800")
        // The toggle makes 耳机 an achieved wish, which the filter checks below rely on.
        click(isToggleable())
        click("保存")
        waitFor("耳机")

        click("已实现")
        waitFor("相机", gone = true)
        compose.onNodeWithText("耳机").assertExists()
        click("未实现")
        // The 未实现 filter hides the achieved 耳机 and leaves 相机.
        waitFor("耳机", gone = true)

        // 编辑价格
        click("相机")
        click(hasContentDescription("编辑"))
        // The edit form is prefilled with the price printed as a Double.
        waitFor("3000.0")
        type("价格", "3500")
        click("保存")
        waitFor("价格：${yuan.format(3500.0)}")

        // 买入：心愿标记为已实现，并在首页出现同名资产
        click("买入")
        waitFor("取消标记")
        // The wish screen can update before the new asset reaches the server, so this polls the
        // server's rows for it.
        TestBackend.waitUntil { server.assets(email).any { it["name"]!!.jsonPrimitive.content == "相机" } }
        click(hasContentDescription("返回"))
        click("Home")
        waitFor("相机")

        // 取消标记
        click("Wishlist")
        // The 未实现 filter is still active and 相机 is now achieved, so 全部 is needed to see it.
        click("全部")
        click("相机")
        click("取消标记")
        waitFor("买入")

        // 删除
        click(hasContentDescription("删除"))
        // The first click opens a confirmation, and this matches its 删除 button by text, not by
        // content description.
        click("删除")
        waitFor("耳机")
        waitFor("相机", gone = true)
        // Deletion reaches the server asynchronously, so this waits until only one wish is left.
        TestBackend.waitUntil { server.wishlist(email).size == 1 }
        assertEquals("耳机", server.wishlist(email).single()["name"]!!.jsonPrimitive.content)
    }
}
