/*
 * Immutable value for an article summary, with an optional image and categories that default to an
 * empty list.
 */
package net.sybevio.mobile

data class Article(
    val id: Int,
    val title: String,
    val excerpt: String,
    val image: String?,
    val date: String,
    val categories: List<ArticleCategory> = emptyList()
)
