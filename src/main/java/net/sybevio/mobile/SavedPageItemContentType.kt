/*
 * Maps a list position to the content type the function assigns its article.
 */
package net.sybevio.mobile

class SavedPageItemContentType(
  private val contentType: (Article) -> Any?,
  private val items: List<Article>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? =
    contentType(items[index])
}
