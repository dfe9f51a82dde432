/*
 * Gives every article the same content type: null.
 */
package net.sybevio.mobile

object SearchPageNoContentType : Function1<Article, Any?> {
  override fun invoke(item: Article): Any? =
    null
}
