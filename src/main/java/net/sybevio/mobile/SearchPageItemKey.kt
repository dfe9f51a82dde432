/*
 * Resolves a list position to the key computed for its article.
 */
package net.sybevio.mobile

class SearchPageItemKey(private val key: (Article) -> Any, private val items: List<Article>) :
  Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
