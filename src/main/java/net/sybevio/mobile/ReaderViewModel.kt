/*
 * Holds the Compose-observable state of a news reader and fills it through Api calls launched in
 * viewModelScope. Each navigation method sets screen first and then starts a load through execute;
 * each load writes its result only if screen, and the selected item or query, still match, so late
 * responses are dropped. execute tags every launch with a serial number so that only the newest
 * request may clear loading or set error. Saved ids persist in shared preferences, are read once
 * by initialize, and are resolved to Article objects only as those articles appear in loaded
 * lists.
 */
package net.sybevio.mobile

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class ReaderViewModel : ViewModel() {
    /**
     * Holds one of the literal names set by the methods below; loads compare against it to discard
     * results for a view that is no longer shown.
     */
    var screen by mutableStateOf("home"); private set
    var articles by mutableStateOf<List<Article>>(emptyList()); private set
    var categories by mutableStateOf<List<Category>>(emptyList()); private set
    var homeSections by mutableStateOf<List<Pair<Category, List<Article>>>>(emptyList()); private set
    var activeCategory by mutableStateOf<Category?>(null); private set
    var detail by mutableStateOf<ArticleDetail?>(null); private set
    var selectedArticle by mutableStateOf<Article?>(null); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var query by mutableStateOf("")
    var savedIds by mutableStateOf<Set<Int>>(emptySet()); private set
    var savedArticles by mutableStateOf<List<Article>>(emptyList()); private set

    private var initialized = false
    /**
     * Incremented by each execute call and also by saved, back and blank search, which takes
     * ownership of loading and error away from any pending request.
     */
    private var requestSerial = 0
    private var previousScreen = "home"

    fun initialize(context: Context) {
        if (initialized) return
        initialized = true
        val prefs = context.applicationContext.getSharedPreferences("td_saved", Context.MODE_PRIVATE)
        // Ids are stored as strings because preferences only hold string sets; entries that do not
        // parse as integers are dropped.
        savedIds = prefs.getStringSet("ids", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()
        home()
    }

    private fun execute(action: suspend () -> Unit) {
        // Only the most recent request may update the error and loading state.
        val token = ++requestSerial
        viewModelScope.launch {
            loading = true
            error = null
            try {
                action()
            } catch (exc: Exception) {
                if (token == requestSerial) error = exc.localizedMessage ?: "Connessione non disponibile"
            } finally {
                if (token == requestSerial) loading = false
            }
        }
    }

    fun home() {
        screen = "home"
        execute {
            val latest = Api.latest()
            val tree = Api.categories()
            // Example: with counts 8 (id 4), 8 (id 2), 3 and 0, the zero-count category is removed
            // and the order is id 2, id 4, then the count-3 category.
            val topCategories = flattenCategories(tree)
                .filter { it.recentArticleCount > 0 && it.slug.isNotBlank() }
                .sortedWith(compareByDescending<Category> { it.recentArticleCount }.thenBy { it.id })
                .take(5)
            val sections = coroutineScope {
                topCategories.map { category ->
                    async {
                        // A failing category yields an empty list, so one bad category does not
                        // fail the whole home load.
                        val items = runCatching { Api.articlesByCategory(category.slug, limit = 15) }
                            .getOrDefault(emptyList())
                        category to items
                    }
                }.awaitAll()
            }
            if (screen == "home") {
                articles = latest
                categories = tree
                val firstId = latest.firstOrNull()?.id
                val used = mutableSetOf<Int>()
                if (firstId != null) used += firstId
                // Example: the first latest article has id 7; category A returns [7, 9, 10, 11]
                // and shows [9, 10, 11]; category B returns [9, 12] and shows only [12].
                homeSections = sections.mapNotNull { (category, items) ->
                    val shown = items.filter { it.id !in used }.take(3)
                    shown.forEach { used += it.id }
                    if (shown.isEmpty()) null else category to shown
                }
                mergeSaved(latest)
            }
        }
    }
    fun explore() { screen = "explore"; execute { val tree = Api.categories(); if (screen == "explore") categories = tree } }
    fun saved() { requestSerial += 1; loading = false; error = null; screen = "saved" }
    fun search() {
        screen = "search"
        if (query.isBlank()) {
            // A blank query clears the shared article list without calling the Api.
            requestSerial += 1; loading = false; error = null; articles = emptyList(); return
        }
        val searchText = query.trim()
        execute {
            val results = Api.search(searchText)
            // Comparing the trimmed query drops results for text the user has since changed.
            if (screen == "search" && query.trim() == searchText) { articles = results; mergeSaved(results) }
        }
    }
    fun openCategory(category: Category) {
        activeCategory = category
        screen = "category"
        articles = emptyList()
        execute {
            val results = Api.articlesByCategory(category.slug, limit = 20)
            if (screen == "category" && activeCategory?.id == category.id) {
                articles = results; mergeSaved(results)
            }
        }
    }
    private fun flattenCategories(source: List<Category>): List<Category> =
        source.flatMap { listOf(it) + flattenCategories(it.children) }
    fun open(article: Article) {
        // Only one level is remembered, so back always returns to the screen this article was
        // opened from.
        previousScreen = screen
        selectedArticle = article
        screen = "detail"
        detail = null
        execute {
            val result = Api.article(article.id)
            if (screen == "detail" && selectedArticle?.id == article.id) detail = result
        }
    }
    /**
     * articles is shared by home, search and category, so an empty list here triggers a fresh home
     * load.
     */
    fun back() { requestSerial += 1; loading = false; error = null; screen = previousScreen; if (screen == "home" && articles.isEmpty()) home() }
    /**
     * Replaces saved entries with newer copies from items and drops any whose id is no longer
     * saved.
     */
    private fun mergeSaved(items: List<Article>) { val byId = savedArticles.associateBy { it.id }.toMutableMap(); items.filter { it.id in savedIds }.forEach { byId[it.id] = it }; savedArticles = byId.values.filter { it.id in savedIds } }
    /**
     * The preference write is asynchronous; mergeSaved then adds or removes this one article from
     * savedArticles.
     */
    fun toggleSave(context: Context, article: Article) { savedIds = if (article.id in savedIds) savedIds - article.id else savedIds + article.id; context.applicationContext.getSharedPreferences("td_saved", Context.MODE_PRIVATE).edit().putStringSet("ids", savedIds.map { it.toString() }.toSet()).apply(); mergeSaved(listOf(article)) }
}
