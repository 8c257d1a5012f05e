/*
 * Gives a lazy list a key per index by passing items[index] to the key function; an index outside
 * items throws.
 */
package com.app.yuwai

class HomeScreenItemsKey(
  private val key: (Any) -> Any,
  private val items: List<Any>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
