// Launcher for the README's start command; Robolectric is the app's host here, and this class does the
// host's part and no more: it starts the stand-in game server, lets two other players open lobbies
// there over its HTTP API, points the app's settings at it, starts MainActivity as the manifest declares
// it (TorriLiaApp first), lets it poll, prints the texts on the screen and writes target/start-screen.png.
package de.torrilia.stubs

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import de.torrilia.app.MainActivity
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        StandInServer().use { server ->
            for ((name, device) in listOf("Mira" to "mira-device", "Jonas" to "jonas-device")) {
                URL("${server.url}/api.php?action=create_game&name=$name&difficulty=normal&start_mode=random&device=$device")
                    .readText()
            }
            server.pointAppHere()
            println("Stand-in game server: ${server.url}")
            ActivityScenario.launch(MainActivity::class.java).use {
                repeat(20) { // about five seconds of the app's time, polling included
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                    Thread.sleep(100)
                }
                rule.waitForIdle()
                println("The screen shows:")
                texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
                val out = File("target/start-screen.png")
                out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${out.absolutePath}")
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) + node.children.flatMap { texts(it) }
}
