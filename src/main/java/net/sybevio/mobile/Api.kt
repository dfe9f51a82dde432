/*
 * Fetches magazine articles and categories with HTTP GET and turns the JSON replies into model
 * objects. Each public suspend function builds a query path and passes it to request, which runs
 * on the IO dispatcher, checks the status and the success flag, and returns the inner "data"
 * object. A parse helper then maps the array inside that object. Failures reach callers as
 * exceptions from request, require or the JSON getters.
 */
package net.sybevio.mobile

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// The system property magazine.api.base points the app at another server, such as the stand-in in
// stubs/; it is read once.
private val BASE = System.getProperty("magazine.api.base") ?: "https://www.magazine.example/api/v1/"

object Api {
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Connect and read each time out after 12 seconds, and finally disconnects the connection even
     * when a check throws.
     */
    private suspend fun request(path: String): JSONObject = withContext(Dispatchers.IO) {
        val connection = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val status = connection.responseCode
            // error throws IllegalStateException, so a 404 ends the call before the body is read.
            if (status !in 200..299) error("Errore HTTP $status")
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Responses are wrapped as { "success": ..., "data": { ... } }
            JSONObject(body).also { if (!it.optBoolean("success")) error("Risposta API non riuscita") }
                .getJSONObject("data")
        } finally {
            connection.disconnect()
        }
    }

    private fun parseArticleCategories(array: JSONArray?): List<ArticleCategory> {
        if (array == null) return emptyList()
        // mapNotNull skips entries that are not objects, so [{"id":3}, 7] yields one category with
        // id 3 and empty name and slug.
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.run {
                ArticleCategory(
                    id = optInt("id"),
                    name = optString("name"),
                    slug = optString("slug"),
                )
            }
        }
    }

    /**
     * Unlike category parsing, getJSONObject and getInt throw JSONException for a non-object entry
     * or a missing id.
     */
    private fun parseArticles(array: JSONArray): List<Article> = (0 until array.length()).map { index ->
        array.getJSONObject(index).run {
            val cover = optString("cover_url")
            Article(
                id = getInt("id"),
                title = optString("title"),
                excerpt = optString("excerpt"),
                image = cover.takeIf { it.startsWith("https://") },
                date = optString("published_at"),
                categories = parseArticleCategories(optJSONArray("categories")),
            )
        }
    }

    suspend fun latest(page: Int = 1): List<Article> {
        val data = request("articles.php?lang=it&page=$page&limit=20")
        return parseArticles(data.getJSONArray("articles"))
    }

    suspend fun articlesByCategory(slug: String, page: Int = 1, limit: Int = 5): List<Article> {
        // The slug is checked before encoding: "tech-2" passes, while "Tech" throws
        // IllegalArgumentException before any request is sent.
        require(slug.matches(Regex("[a-z0-9-]{1,120}"))) { "Slug categoria non valido" }
        require(page in 1..100_000 && limit in 1..50) { "Paginazione non valida" }
        val data = request("articles.php?lang=it&category=${encode(slug)}&page=$page&limit=$limit")
        return parseArticles(data.getJSONArray("articles"))
    }

    suspend fun search(query: String): List<Article> {
        // The query is URL-encoded, so "a b&c" is sent as "a+b%26c".
        val data = request("search.php?lang=it&q=${encode(query)}&limit=20")
        return parseArticles(data.getJSONArray("articles"))
    }

    /**
     * Recurses into children, and a missing children array becomes an empty list, so leaf
     * categories have no children.
     */
    private fun parseCategories(array: JSONArray): List<Category> = (0 until array.length()).map { index ->
        array.getJSONObject(index).run {
            Category(
                id = getInt("id"),
                name = optString("name"),
                children = parseCategories(optJSONArray("children") ?: JSONArray()),
                slug = optString("slug"),
                articleCount = optInt("article_count", 0),
                recentArticleCount = optInt("recent_article_count", 0),
            )
        }
    }

    suspend fun categories(): List<Category> {
        val data = request("categories.php?lang=it")
        return parseCategories(data.getJSONArray("categories"))
    }

    suspend fun article(id: Int): ArticleDetail {
        val article = request("article.php?lang=it&id=$id").getJSONObject("article")
        // A missing author object gives an empty author name through orEmpty.
        return ArticleDetail(article.optString("title"), article.optString("content_html"), article.optJSONObject("author")?.optString("name").orEmpty(), article.optString("published_at"))
    }
}
