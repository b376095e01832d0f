/*
 * Unlike the tests it makes no TestHost and lets the rule launch MainActivity, so no catalog.url
 * is set here. Native graphics mode is what lets the decor view draw real pixels into the bitmap.
 */
package com.lannotra.dizyott

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (surefire's default names leave it out): runs MainActivity under Robolectric, the
 * Android host here, waits until the catalog has loaded, prints the texts on screen and writes
 * target/start.png. -Dstart.click=TEXT first clicks the first node with that text (Play opens the player).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-hdpi")
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Passes once Loading… is gone, whether home or the error screen follows.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Loading…").fetchSemanticsNodes().isEmpty() }
        // Only the first node with the text is clicked, so a repeated label picks its earliest
        // node.
        System.getProperty("start.click")?.let { rule.onAllNodesWithText(it)[0].performClick() }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The host draws no frames of its own: drawing on each tick lets coil's crossfade finish.
        repeat(40) {
            // 40 ticks give at least two seconds of real time and two seconds of looper time.
            rule.tick()
            view.draw(Canvas(bitmap))
        }
        // The unmerged tree reports each text node separately; a node's Text is a list, hence
        // flatMap.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
        // The path is relative to the working directory.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
