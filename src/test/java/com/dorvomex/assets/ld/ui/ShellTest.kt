/*
 * Runs the app shell on MainActivity against TestBackend: the privacy dialog, login, registration,
 * WeChat sign-in, password reset, account info and the update dialog. Before each test an outer
 * rule sets the server's latest version, signs out and clears the privacy flag, so every activity
 * launch begins with the privacy dialog and then the login screen. Helpers match text exactly and
 * click by role, and waitForHome waits until AuthViewModel stops loading so late navigation does
 * not outlive the test. Mail codes come from the server's outbox, and WeChat replies are given
 * straight to WXEntryActivity.onResp.
 */
package com.dorvomex.assets.ld.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dorvomex.assets.ld.AssetsApplication
import com.dorvomex.assets.ld.MainActivity
import com.dorvomex.assets.ld.TestBackend
import com.dorvomex.assets.ld.data.PrivacyManager
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel
import com.dorvomex.assets.ld.ui.viewmodel.UpdateViewModel
import com.dorvomex.assets.ld.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The app shell on MainActivity against the backend replacement; every test begins with a first start. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ShellTest {
    private val app = ApplicationProvider.getApplicationContext<AssetsApplication>()
    private val server get() = TestBackend.server
    // Resumes the screens' coroutines on the main thread, as the app's own dispatcher does.
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // With the latest version at 1.0 the start-up update check finds nothing newer; signing
        // out and clearing the privacy flag make the first screen the privacy dialog.
        override fun before() {
            server.setLatestVersion("1.0")
            TestBackend.signOut(app)
            runBlocking { PrivacyManager.getInstance(app).setPrivacyAgreed(false) }
        }
    }).around(compose)

    /**
     * Unlike the other test classes, this matches whole text, not substrings.
     */
    private fun waitFor(text: String, gone: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() == gone
    }

    /**
     * Role defaults to Button; passing null adds no role check and matches on text and click
     * action alone.
     */
    private fun click(text: String, role: Role? = Role.Button) {
        val matcher = hasText(text) and hasClickAction() and
            (role?.let { SemanticsMatcher.expectValue(SemanticsProperties.Role, it) } ?: hasClickAction())
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher).onFirst().performClick()
    }

    /**
     * onNodeWithText needs exactly one node with this text, so labels must be unique on screen.
     */
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextInput(value)

    /**
     * Waits for the privacy dialog, accepts it and waits for the login screen's forgot-password
     * link.
     */
    private fun agree() {
        waitFor("用户协议与隐私政策")
        click("同意")
        waitFor("忘记密码？")
    }

    private fun login(email: String, password: String) {
        type("邮箱/手机号", email)
        type("密码", password)
        click("登录")
    }

    /**
     * Home shows as soon as isLoggedIn turns true; login() and wechatLogin() then refresh the user and navigate there
     * again. Waiting until they are no longer loading keeps that navigation from landing after the test, as it closes.
     */
    private fun waitForHome() {
        waitFor("Settings")
        // ViewModelProvider with the activity as owner returns the AuthViewModel stored for that
        // activity.
        val auth = ViewModelProvider(compose.activity)[AuthViewModel::class.java]
        // Idles the main looper on each poll so the view model's posted work can finish.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); !auth.isLoading.value }
    }

    /** An account on the server, signed out here: the app shows the login screen. */
    private fun existingAccount(): String = TestBackend.signIn(app).also { TestBackend.signOut(app) }

    @Test fun privacyDialogFirst_agreeingLeadsToLogin_andTheFlagSurvivesARestart() {
        agree()
        // After recreation the login screen comes straight up and the privacy dialog does not, so
        // the agreement was stored.
        compose.activityRule.scenario.recreate()
        waitFor("忘记密码？")
        compose.onNodeWithText("用户协议与隐私政策").assertDoesNotExist()
    }

    @Test fun registerWithMailedCode_logout_thenEmptyWrongAndRightPassword() {
        agree()
        val email = TestBackend.newEmail()
        // Role.Tab selects the register tab rather than the register button that shares its text.
        click("注册", Role.Tab)
        type("邮箱", email)
        click("发送验证码")
        waitFor("验证码已发送，请查收邮件")
        // The server's outbox records each mail sent; the last one must be a registration code.
        assertEquals("register", server.outbox.last().purpose)
        type("验证码", server.lastCode(email)!!)
        type("设置密码（至少6位）", "pass123")
        click("注册")
        waitFor("Settings")

        // Matched with no role check, by text and click action alone.
        click("Settings", role = null)
        click("退出登录", role = null)
        waitFor("忘记密码？")
        click("登录")
        // Submitting with empty fields shows the empty-input error without calling login.
        waitFor("账号和密码不能为空")
        login(email, "wrong-password")
        waitFor("账号或密码输入错误")
        // Replaces the wrong password instead of appending to it.
        compose.onNodeWithText("密码").performTextReplacement("pass123")
        click("登录")
        waitForHome()
    }

    @Test fun wechat_notInstalled_cancelled_thenAuthorised() {
        agree()
        click("微信登录")
        waitFor("请先安装微信")
        // The real entry activity is built, and its onResp is called directly as a WeChat reply
        // would be.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        waitFor("用户取消登录")
        // nanoTime makes the authorisation code different on every run.
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-${System.nanoTime()}" })
        waitForHome()
    }

    @Test fun forgotPassword_resetThenLoginWithTheNewPassword() {
        agree()
        val email = existingAccount()
        click("忘记密码？")
        waitFor("找回密码")
        type("注册邮箱", email)
        click("发送验证码")
        waitFor("验证码已发送，请查收邮件")
        // This time the last mail is a password-reset code.
        assertEquals("forgot", server.outbox.last().purpose)
        type("验证码", server.lastCode(email)!!)
        type("新密码（至少6位）", "newpass1")
        type("确认新密码", "newpass1")
        click("重置密码")
        waitFor("忘记密码？")
        login(email, "newpass1")
        waitForHome()
    }

    @Test fun accountInfo_nicknameSavedOnTheServer_logoutReturnsToLogin() {
        agree()
        val email = existingAccount()
        login(email, TestBackend.PASSWORD)
        waitForHome()
        click("Settings", role = null)
        click(email, role = null)
        waitFor("账号信息")
        type("昵称", "小明")
        click("保存")
        waitFor("保存成功")
        // The nickname saved from the screen is stored on the server's user row.
        assertEquals("小明", server.user(email)!!["nickname"]!!.jsonPrimitive.content)
        click("退出登录")
        waitFor("忘记密码？")
    }

    @Test fun updateDialogForANewerVersionOnly() {
        agree()
        val updates = ViewModelProvider(compose.activity)[UpdateViewModel::class.java]
        // The check runs 2 s after agreeing (virtual time here).
        compose.waitUntil(15_000) {
            // Each poll moves the compose clock forward 500 ms and idles the looper, so the
            // delayed check runs without real waiting.
            compose.mainClock.advanceTimeBy(500)
            ShadowLooper.idleMainLooper()
            updates.isLatestVersion.value
        }
        // Version 1.0 is not newer, so no dialog appears.
        compose.onNodeWithText("稍后再说").assertDoesNotExist()

        server.setLatestVersion("9.9.9", releaseNotes = "新增资产统计")
        // Calls the check directly once the server reports a newer version, with release notes the
        // dialog must show.
        updates.checkForUpdate()
        waitFor("发现新版本 9.9.9")
        compose.onNodeWithText("新增资产统计").assertExists()
        // Dismissing closes the dialog.
        click("稍后再说")
        waitFor("发现新版本 9.9.9", gone = true)
    }
}
