/*
 * Immutable value for an article's full view: title, HTML body, author and a date kept as text.
 */
package net.sybevio.mobile

data class ArticleDetail(
    val title: String,
    val html: String,
    val author: String,
    val date: String
)
