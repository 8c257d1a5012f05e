/*
 * Gives a lazy list a content type per index by passing items[index] to the supplied contentType
 * function.
 */
package com.app.yuwai

class HomeScreenItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
