/*
 * Deletes an asset from its detail page and checks that the home list and the server both lose it.
 * An outer rule signs in and seeds one asset before the compose rule launches MainActivity, so the
 * seeded asset is already on the server when the home screen first loads. The test opens the card,
 * waits for the detail page, presses delete, confirms, then waits for the empty-home text and an
 * empty server list.
 */
package com.dorvomex.assets.ld.ui

import androidx.compose.ui.test.ExperimentalTestApi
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
import com.dorvomex.assets.ld.data.model.Asset
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/**
 * Delete from the detail page. The detail screen navigates back after the network call, so this test
 * resumes the screen's coroutines on the main thread with a standard test dispatcher, as the app's own
 * dispatcher does (AssetScreensTest keeps the default one, which the form's text fields need).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AssetDeleteTest {
    private val app = ApplicationProvider.getApplicationContext<AssetsApplication>()
    /**
     * Set by the outer rule's before() and read by the test, so it cannot be a val.
     */
    private var email = ""
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            TestBackend.dropRemoteRepositories()
            email = TestBackend.signIn(app)
            val now = Clock.System.now()
            TestBackend.insertAssets(
                app, Asset(UUID.randomUUID().toString(), "相机", 1200.0, LocalDate(2024, 1, 1), now, now, "icon_01", localId = UUID.randomUUID().toString())
            )
        }
    }).around(compose)

    /**
     * Passes once the presence of a substring match equals the opposite of gone: gone=false waits
     * for the text to appear, gone=true waits for it to vanish, each within 15 s.
     */
    private fun waitFor(text: String, gone: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() == gone
    }

    @Test fun deleteRemovesTheAssetFromHomeAndServer() {
        waitFor("相机")
        // A substring match can hit more than one node, so the first one is clicked.
        compose.onAllNodes(hasText("相机", substring = true)).onFirst().performClick()
        waitFor("价格信息")
        compose.onNode(hasContentDescription("删除")).performClick()
        compose.onNodeWithText("确定").performClick()
        waitFor("暂无资产")
        // The home screen emptying and the server list emptying are separate conditions, each
        // polled with its own 15 s limit.
        compose.waitUntil(15_000) { TestBackend.server.assets(email).isEmpty() }
    }
}
