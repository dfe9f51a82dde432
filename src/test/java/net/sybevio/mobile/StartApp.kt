package net.sybevio.mobile

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The README's start command, not a test: Robolectric stands in for the device. It starts the
 * stand-in magazine server, launches MainActivity against it, prints what the first screen shows
 * once it has loaded, then stops the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2600dp")
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun start() {
        MagazineStub.start()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitUntilAtLeastOneExists(hasText("Vedi tutti →") or hasText("Riprova") or hasText("Nessun articolo trovato."), 15_000)
                val shown = SemanticsMatcher("shows something") { SemanticsProperties.Text in it.config || SemanticsProperties.ContentDescription in it.config }
                for (node in rule.onAllNodes(shown, useUnmergedTree = true).fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }) {
                    val texts = node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }
                    val images = node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.map { "[image: $it]" }
                    println((texts + images).joinToString(" "))
                }
            }
        } finally {
            MagazineStub.stop()
        }
    }
}
