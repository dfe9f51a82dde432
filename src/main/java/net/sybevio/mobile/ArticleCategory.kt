/*
 * Immutable value pairing a category's numeric id with its name and slug.
 */
package net.sybevio.mobile

data class ArticleCategory(
    val id: Int,
    val name: String,
    val slug: String
)
