/*
 * Tests Api against the local magazine server that MagazineStub starts before each test, driving
 * every suspend call through runBlocking. They cover the parsed results of each call, the argument
 * checks that run before any request, how HTTP and envelope failures surface, and how a cover that
 * is not https and an absent author are normalised.
 */
package net.sybevio.mobile

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * MagazineStub.start returns at once while its process is still alive, so only the first test
     * waits for the server and later tests reuse it.
     */
    @Before
    fun server() = MagazineStub.start()

    @Test
    fun callsReturnTheServersData() = runBlocking {
        val latest = Api.latest()
        assertEquals(15, latest.size)
        // The whole Article is compared, nested ArticleCategory list included, so any field Api
        // parses differently breaks this line.
        assertEquals(Article(101, "Android 17, le novità della prima beta", "Notifiche raggruppate, più controllo sui permessi e una batteria che dura di più.", "https://img.magazine.example/101.jpg", "2026-12-15T09:30:00", listOf(ArticleCategory(1, "Smartphone", "smartphone"), ArticleCategory(11, "Android", "android"))), latest.first())
        assertEquals(listOf(101, 107, 108), Api.articlesByCategory("android").map { it.id })
        assertEquals(listOf(105, 112), Api.articlesByCategory("computer").map { it.id })
        // The query is in upper case and still returns article 113, so the result does not depend
        // on letter case.
        assertEquals(listOf(113), Api.search("TOKAMAK").map { it.id })
        val smartphone = Api.categories().first()
        // Name, total count and recent count are checked together; for Smartphone both counts are
        // 5.
        assertEquals(listOf("Smartphone", 5, 5), listOf(smartphone.name, smartphone.articleCount, smartphone.recentArticleCount))
        assertEquals(listOf("android", "iphone"), smartphone.children.map { it.slug })
        assertEquals(ArticleDetail("Recensione: il nuovo iPhone pieghevole", "<p>La cerniera regge bene, il prezzo meno.</p>", "Sara Colombo", "2026-12-13T08:15:00"), Api.article(103))
    }

    @Test
    fun badSlugOrPagingIsRefusedBeforeAnyRequest() {
        // The stand-in answers an unknown slug with 404, so an IllegalStateException would mean a request was sent.
        for (call in listOf<suspend () -> Unit>({ Api.articlesByCategory("Tech News") }, { Api.articlesByCategory("x".repeat(121)) }, { Api.articlesByCategory("android", page = 0) }, { Api.articlesByCategory("android", limit = 51) })) {
            // Each case is a suspend lambda, so it needs runBlocking inside assertThrows: a slug
            // with a space and capitals, a 121-character slug, page 0 and limit 51.
            assertThrows(IllegalArgumentException::class.java) { runBlocking { call() } }
        }
    }

    @Test
    fun errorStatusOrUnsuccessfulEnvelopeFails() {
        // Two failure paths both throw IllegalStateException but with different messages: an HTTP
        // error status carries its code, and a response whose envelope reports failure, here from
        // a blank query, carries a fixed text.
        assertEquals("Errore HTTP 404", assertThrows(IllegalStateException::class.java) { runBlocking { Api.article(999) } }.message)
        assertEquals("Risposta API non riuscita", assertThrows(IllegalStateException::class.java) { runBlocking { Api.search(" ") } }.message)
    }

    @Test
    fun coverThatIsNotHttpsIsDroppedAndMissingAuthorIsEmpty() = runBlocking {
        // Covers are keyed by article id: article 108's cover is null after parsing, while article
        // 109's is kept.
        val covers = Api.latest().associate { it.id to it.image }
        assertEquals(null, covers[108])
        assertNotEquals(null, covers[109])
        // An article without an author gets an empty string, not null.
        assertEquals("", Api.article(110).author)
    }
}
