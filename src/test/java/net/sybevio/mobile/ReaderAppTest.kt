/*
 * Drives the real MainActivity through ActivityScenario against the MagazineStub server, on a
 * screen tall enough for every feed item to be composed and countable. Each test launches the
 * activity, waits with show until a text appears, taps nodes by their text and counts matches to
 * prove presence or absence. The test and the app share the SharedPreferences file "td_saved", key
 * "ids". Tests may seed it before launch or read it after a tap. A test may stop the server; the
 * next @Before starts it again because start only returns early while the process is alive.
 */
package net.sybevio.mobile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * This is the title of the first article in the latest feed. Waiting for it shows that the home
 * load has finished.
 */
private const val HERO = "Android 17, le novità della prima beta"

/** The app as its users run it: MainActivity against the stand-in server, on a screen tall enough for the whole feed. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2600dp")
class ReaderAppTest {
    /**
     * An empty compose rule starts no activity itself. ActivityScenario starts it, and the rule is
     * used only to find nodes and wait for them.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("td_saved", Context.MODE_PRIVATE)
    /**
     * Nullable because one test launches without launch(), and close must do nothing when no
     * activity was started.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun server() = MagazineStub.start()

    @After
    fun close() = scenario?.close() ?: Unit

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waiting here means every test that calls launch begins on a fully loaded home screen.
        show(HERO)
    }

    /**
     * Loads are asynchronous, so nodes are awaited for up to 20,000 ms rather than asserted at
     * once.
     */
    private fun show(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 20_000)
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Returns 0 instead of failing when nothing matches, which lets the same helper assert
     * absence.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun startReadsSavedIdsAndLoadsHome() {
        // One valid id and one that is not a number. Article 113 appearing in the list proves the
        // bad entry is skipped and the valid one still loads.
        prefs.edit().putStringSet("ids", setOf("113", "not a number")).commit()
        launch()
        rule.onNodeWithText("EXAMPLEPRESS").assertExists()
        rule.onNodeWithContentDescription("Logo EP").assertExists()
        tap("☰  Lista")
        show("Fusione nucleare, record di durata del plasma")
    }

    @Test
    fun homeShowsHeroAndTopSectionsWithoutRepeats() {
        launch()
        show("Il ritorno dei computer desktop compatti")
        // Five busiest categories by recent count, ties by id; Android loses all its articles to
        // the hero and Smartphone, and no article shows twice.
        assertEquals(listOf(4, 3, 0, 3, 2), listOf("SMARTPHONE", "INTELLIGENZA ARTIFICIALE", "ANDROID", "TV E AUDIO", "COMPUTER").map(::count))
        assertEquals(listOf(0, 0), listOf("AUTO ELETTRICHE", "SCIENZA").map(::count))
        val shown = listOf(HERO, "L'IA generativa entra negli uffici pubblici", "Recensione: il nuovo iPhone pieghevole", "Streaming: i prezzi salgono ancora", "Portatili con NPU: servono davvero?", "Pixel, l'aggiornamento di sicurezza di dicembre", "Modelli linguistici piccoli sul telefono", "TV OLED: guida all'acquisto per le feste", "Il ritorno dei computer desktop compatti")
        // Passing the title as the message names which title was counted wrongly.
        shown.forEach { assertEquals(it, 1, count(it)) }
        listOf("Batterie allo stato solido, la prima auto in strada", "Ricarica rapida: quanto conta davvero").forEach { assertEquals(it, 0, count(it)) }
        // Links are indexed in screen order. The fourth one opens a category page whose header
        // counts two articles.
        rule.onAllNodesWithText("Vedi tutti →")[3].performClick()
        show("2 articoli · più recenti prima")
    }

    @Test
    fun exploreIndentsChildrenAndOpensThem() {
        launch()
        tap("◎  Esplora")
        show("Streaming")
        // Indentation is read from boundsInRoot.left: the child's left edge must lie to the right
        // of its parent's.
        val left = listOf("TV e Audio", "Streaming").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }
        assertTrue(left[1] > left[0])
        tap("Streaming")
        // The header keeps the plural "articoli" even for a single article.
        show("1 articoli · più recenti prima")
        show("Streaming: i prezzi salgono ancora")
    }

    @Test
    fun categoryPageListsItsArticlesAndReturnsToExplore() {
        launch()
        tap("◎  Esplora")
        show("Smartphone")
        tap("Smartphone")
        show("5 articoli · più recenti prima")
        listOf(HERO, "Recensione: il nuovo iPhone pieghevole", "Pixel, l'aggiornamento di sicurezza di dicembre", "Modelli linguistici piccoli sul telefono", "Ricarica rapida: quanto conta davvero").forEach(::show)
        // Both the header's back link and the system back button must return to the Sezioni list.
        tap("← Esplora")
        show("Sezioni")
        tap("Smartphone")
        show("5 articoli · più recenti prima")
        Espresso.pressBack()
        show("Sezioni")
        // A category whose load fails lists none of the articles seen before.
        MagazineStub.stop()
        tap("Computer")
        show("Riprova")
        assertEquals(0, count(HERO))
    }

    @Test
    fun searchListsHitsAndTellsBlankOrNoHits() {
        launch()
        tap("⌕")
        // The search field is the only node that accepts text input. Its handle is reused after
        // the screen clears it.
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("tokamak")
        field.performImeAction()
        show("Fusione nucleare, record di durata del plasma")
        tap("⌕")
        // Tapping the search icon again resets the field to empty and shows the blank-query
        // prompt.
        field.assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        show("Scrivi una parola chiave per cercare negli articoli del sito.")
        field.performTextInput("zeppelin")
        // Matching both text and click action picks the button rather than any other node showing
        // "Cerca".
        rule.onNode(hasText("Cerca") and hasClickAction()).performClick()
        show("Nessun risultato trovato.")
    }

    @Test
    fun articleOpensInWebViewAndReturnsWhereItCameFrom() {
        launch()
        tap(HERO)
        show("← Indietro")
        // The article HTML is loaded asynchronously. The wait ends once Robolectric's shadow has
        // recorded a loadDataWithBaseURL call.
        rule.waitUntil(20_000) { webView()?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        val web = webView()!!
        assertFalse(web.settings.javaScriptEnabled)
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        // Checks the title in h1, the cover as an https src, author and date-only stamp, and body
        // markup kept as HTML. Each snippet is its own message, naming the one not found.
        listOf("<h1>$HERO</h1>", "src='https://img.magazine.example/101.jpg'", "Giulia Ferri · 2026-12-15", "<strong>notifiche raggruppate</strong>").forEach { assertTrue(it, it in html) }
        tap("← Indietro")
        // Back returns to home because the article was opened from home; the second article was
        // opened from a category page, so back lands there.
        show("IN PRIMO PIANO")
        tap("◎  Esplora")
        show("Computer")
        tap("Computer")
        show("Il ritorno dei computer desktop compatti")
        tap("Il ritorno dei computer desktop compatti")
        show("← Indietro")
        Espresso.pressBack()
        show("2 articoli · più recenti prima")
    }

    @Test
    fun savingTogglesStoresAndListsTheArticle() {
        launch()
        tap(HERO)
        tap("☆ Salva")
        show("★ Salvato")
        // Saving stores the id as a string in the shared set.
        assertEquals(setOf("101"), prefs.getStringSet("ids", null))
        tap("← Indietro")
        tap("☰  Lista")
        show("La lista")
        tap(HERO)
        tap("★ Salvato")
        show("☆ Salva")
        // After unsaving, the key holds an empty set rather than being removed.
        assertEquals(emptySet<String>(), prefs.getStringSet("ids", null))
    }

    @Test
    fun failedLoadShowsItsMessageAndRetryReloads() {
        // The server is stopped before launch, so the very first home load fails.
        MagazineStub.stop()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        show("Riprova")
        // The connection error's message is shown exactly once beside the retry button.
        assertEquals(1, rule.onAllNodes(hasText("Connection refused", substring = true)).fetchSemanticsNodes().size)
        MagazineStub.start()
        tap("Riprova")
        show(HERO)
    }

    @Test
    fun bottomBarSwitchesScreensAndHighlightsTheCurrentOne() {
        launch()
        val tabs = listOf("⌂  Feed", "◎  Esplora", "☰  Lista")
        // Walking the tabs in reverse starts on Lista, so the first tap already switches away from
        // the home tab that launch left selected.
        for ((index, title) in listOf("IN PRIMO PIANO", "Sezioni", "La lista").withIndex().reversed()) {
            tap(tabs[index])
            show(title)
            tabs.forEach { if (it == tabs[index]) rule.onNodeWithText(it).assertIsSelected() else rule.onNodeWithText(it).assertIsNotSelected() }
        }
    }

    /**
     * The article is shown in an Android WebView, not a Compose node, so the activity's view tree
     * is searched depth-first. onActivity runs the search on the main thread before returning, and
     * the result is null when no WebView is attached.
     */
    private fun webView(): WebView? {
        var found: WebView? = null
        fun search(view: View) {
            if (view is WebView) found = view else if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))
        }
        scenario!!.onActivity { search(it.window.decorView) }
        return found
    }
}
