package com.miberix.redpillracoon

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miberix.redpillracoon.core.Engine
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start (README), not a test of a job: launches MainActivity under Robolectric against
 * the local servers, runs the steps given in -Dsteps (separated by ';'), then prints the texts on
 * the screen and writes target/start.png. Steps: `type LABEL=TEXT`, `click TEXT` (a text or an
 * icon's description), `wait TEXT`, `back`, `relaunch`, `shot NAME` (target/NAME.png), and
 * `peer USER PASSWORD TO TEXT` (another account sends TO a message).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test fun start() {
        launch()
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val (verb, arg) = (step.split(' ', limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "type" -> type(arg.substringBefore('='), arg.substringAfter('='))
                "click" -> compose.onAllNodes(hasText(arg) or hasContentDescription(arg)).onLast().performClick()
                "wait" -> waitFor(arg, substring = true)
                "back" -> Espresso.pressBack()
                "relaunch" -> launch()
                "shot" -> shot(arg)
                "peer" -> arg.split(' ', limit = 4).let { (user, password, to, text) ->
                    Engine().apply {
                        setWebSocketURL("ws://127.0.0.1:15280/xmpp-websocket")
                        signIn(user, password, "")
                        send(to, text)
                        disconnect()
                    }
                }
                else -> error("unknown step: $step")
            }
            compose.waitForIdle()
        }
        Thread.sleep(1000)
        compose.waitForIdle()
        println("---- screen ----")
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            val c = node.config
            c.getOrNull(SemanticsProperties.Text)?.forEach { println("text: $it") }
            c.getOrNull(SemanticsProperties.EditableText)?.let { println("field: [$it]") }
            c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("icon: $it") }
        }
        shot("start")
    }

    private fun shot(name: String) {
        val file = File("target/$name.png")
        // A dialog has a window of its own: draw that one while it shows.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val image = dialog?.window?.decorView?.drawToBitmap() ?: compose.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
