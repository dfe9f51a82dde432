/*
 * Recursive tree node whose children are categories; the slug defaults to empty and both counts
 * default to zero.
 */
package net.sybevio.mobile

data class Category(
    val id: Int,
    val name: String,
    val children: List<Category>,
    val slug: String = "",
    val articleCount: Int = 0,
    val recentArticleCount: Int = 0
)
