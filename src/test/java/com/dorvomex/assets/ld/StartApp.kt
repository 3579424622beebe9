package com.dorvomex.assets.ld

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start (README "Start"): the host's part only. Starts the backend replacement on 127.0.0.1 with
 * ApiModule pointed at it, launches MainActivity under Robolectric, prints the texts on screen and
 * the replacement's outbox, and writes target/start/start.png.
 * Left out of the normal test run; `mvn -Pstart test` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartApp {
    @get:Rule(order = 0) val backend = object : ExternalResource() {
        override fun before() {
            println("backend replacement: ${TestBackend.server.baseUrl}")
        }
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitForIdle()
        println("---- on screen ----")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        println("---- outbox ----")
        TestBackend.server.outbox.forEach { println("${it.purpose} ${it.email} ${it.code}") }
        if (TestBackend.server.outbox.isEmpty()) println("(empty)")

        // The activity window, then any dialog window over it, centred as the window manager would.
        val decor = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.let { window ->
            if (window.attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((window.attributes.dimAmount * 255).toInt(), 0, 0, 0))
            }
            drawCentred(canvas, window.decorView, bmp)
        }
        val file = File("target/start/start.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) println(it.text) }
        node.children.forEach { printTexts(it) }
    }

    private fun drawCentred(canvas: Canvas, view: View, bmp: Bitmap) {
        canvas.save()
        canvas.translate((bmp.width - view.width) / 2f, (bmp.height - view.height) / 2f)
        view.draw(canvas)
        canvas.restore()
    }
}
