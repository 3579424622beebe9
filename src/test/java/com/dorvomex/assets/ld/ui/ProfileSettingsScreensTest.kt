/*
 * Drives the profile, settings, about and membership screens of MainActivity against TestBackend.
 * An outer rule signs in before the compose rule starts the activity. Tests change server state
 * through TestBackend, such as membership, latest version or stored user fields, then navigate so
 * the screen loads again and check the text shown, and where it applies the token or server row.
 */
package com.dorvomex.assets.ld.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dorvomex.assets.ld.AssetsApplication
import com.dorvomex.assets.ld.MainActivity
import com.dorvomex.assets.ld.TestBackend
import com.dorvomex.assets.ld.data.AppDatabaseModule
import com.dorvomex.assets.ld.data.api.ApiModule
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.repository.UpdateRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.UUID

/** Profile, settings, about and membership screens on MainActivity, signed in on the backend replacement. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ProfileSettingsScreensTest {
    private val app = ApplicationProvider.getApplicationContext<AssetsApplication>()
    private var email = ""
    // A standard test dispatcher resumes the screens' coroutines on the main thread, as the app's
    // own dispatcher does, so navigation after a network call runs where it must.
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain
        .outerRule(object : ExternalResource() { override fun before() { email = TestBackend.signIn(app) } })
        .around(compose)

    private val server get() = TestBackend.server

    /**
     * Passes once the presence of a match equals the opposite of gone, polling for up to 15 s.
     */
    private fun waitFor(matcher: SemanticsMatcher, gone: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() == gone
    }

    private fun waitFor(text: String, gone: Boolean = false) = waitFor(hasText(text, substring = true), gone)

    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher)
        compose.onAllNodes(matcher).onFirst().performClick()
    }

    /**
     * Matches the exact text on a clickable node only, so labels that merely contain the text, or
     * that cannot be clicked, are skipped.
     */
    private fun click(text: String) = click(hasText(text) and hasClickAction())

    @Test fun profileShowsFreeThenMemberCardAndLogsOut() {
        click("Settings")
        waitFor("未开通会员")
        compose.onNodeWithText("免费用户 · 最多添加10个资产和10条心愿单").assertExists()

        // Going Home and back to Settings makes the profile read membership again and show the
        // expiry formatted from this value.
        server.setMember(email, "2030-06-15T12:00:00Z")
        click("Home")
        click("Settings")
        waitFor("2030年6月15日到期")
        compose.onNodeWithText("归物 Pro 会员").assertExists()

        click("退出登录")
        waitFor("邮箱/手机号")
        // Logging out also clears the stored token.
        assertNull(runBlocking { ApiModule.getTokenManager(app).getTokenSync() })
    }

    /**
     * 123456 over the default threshold of 100000 shows as 12.3456万, rounded to ¥12.3万; after the
     * threshold moves to 1000000 the card shows the full amount.
     */
    @Test fun listPrecisionChangesHomeCardsAndSurvivesRestart() {
        runBlocking {
            val now = Clock.System.now()
            AppDatabaseModule.getAssetsRepository(app).insertAsset(
                Asset(UUID.randomUUID().toString(), "相机", 123456.0, LocalDate(2024, 1, 1), now, now, "icon_01", localId = UUID.randomUUID().toString())
            )
        }
        // 列表精度默认 10万以上显示万
        waitFor("¥12.3万")
        click("Settings")
        click("高级设置")
        click("自定义设置")
        click("资产列表金额精度：100万以上显示万")
        // Two back presses leave custom settings and then advanced settings.
        repeat(2) { click(hasContentDescription("返回")) }
        click("Home")
        waitFor("¥12.3万", gone = true)
        // Recreating the activity shows the precision setting was stored, not just held in memory.
        compose.activityRule.scenario.recreate()
        waitFor("相机")
        compose.onNodeWithText("¥12.3万", substring = true).assertDoesNotExist()
    }

    @Test fun manualSyncShowsItsSuccessMessage() {
        click("Settings")
        click("高级设置")
        click("立即同步")
        waitFor("同步成功")
    }

    @Test fun aboutShowsVersionAndManualCheckOpensUpdateDialog() {
        click("Settings")
        click("体验计划")
        waitFor("体验计划暂未开放，敬请期待")
        click(hasContentDescription("返回"))
        click("关于我们")
        // The screen's version text must equal what UpdateRepository reports for the installed
        // app.
        waitFor("版本 ${UpdateRepository(app).getCurrentVersionName()}")
        // 99.0 is newer than the installed version, so the manual check opens the update dialog.
        server.setLatestVersion("99.0")
        click("检查更新")
        waitFor("发现新版本 99.0")
    }

    @Test fun payingAnswersUnpaidAndTheUserStaysNonMember() {
        click("Settings")
        click("开通会员")
        click("立即开通")
        waitFor("支付未完成")
        compose.onNodeWithText("未开通会员").assertExists()
        // The server user's is_member stays "0" after the unpaid answer.
        assertEquals("0", server.user(email)!!["is_member"]!!.jsonPrimitive.content)
    }
}
