/*
 * Draws one row of a lazy list of search results. It looks up the article at the given index and
 * keeps a remembered click action that opens it through the view model. The row is shown as an
 * ArticleCard. The incoming changed bits are merged into dirty, and the body is skipped when the
 * composer is skipping and neither input needs recomposing.
 */
package net.sybevio.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class SearchPageItemContent(
  private val items: List<Article>,
  private val vm: ReaderViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty = changed
    if (changed and 0x6 == 0) {
      dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
    }
    // Index bits record 0x20 when the composer reports a new index and 0x10 when it is the same.
    if (changed and 0x30 == 0) {
      dirty = dirty or when {
        composer.changed(index) -> 0x20
        else -> 0x10
      }
    }
    // Skip when neither the scope nor the index changed
    if ((dirty and 0x93) == 0x92 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -632812321, dirty, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
        )
      }
      // An index outside items throws here, before any group is started.
      val article = items[index]
      composer.startReplaceGroup(-691972094)
      composer.startReplaceGroup(1640246956)
      val invalid = composer.changedInstance(vm) or composer.changedInstance(article)
      // The stored lambda is reused across recompositions, so ArticleCard gets the same onClick
      // instance while vm and article stay unchanged.
      var block = composer.rememberedValue()
      if (invalid || block === Composer.Empty) {
        block = {
          vm.open(article)
        }
        composer.updateRememberedValue(block)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = block as () -> Unit
      composer.endReplaceGroup()
      ArticleCard(article, null, 0L, onClick, composer, 0x0, 0x6)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
